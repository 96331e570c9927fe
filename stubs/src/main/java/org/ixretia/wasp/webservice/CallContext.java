// Stand-in for the server core's context of one call, with its context data.
package org.ixretia.wasp.webservice;

import java.util.HashMap;
import java.util.Map;

public class CallContext {
    private final Map contextData = new HashMap();

    public Map getContextData() { return contextData; }
}
