// Stand-in for the server core's context of one call (the project's CallContext), with its context data.
package com.ixretia.wasp.webservice;

import java.util.HashMap;
import java.util.Map;

import org.ixretia.wasp.webservice.CallContext;

public class CallContextImpl implements CallContext {
    private final Map contextData = new HashMap();

    public Map getContextData() {
        return contextData;
    }
}
