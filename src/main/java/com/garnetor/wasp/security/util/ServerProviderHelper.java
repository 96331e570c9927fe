/*
 * Finds the ServiceEndpointContext for a provider call: it uses the non-null value stored under
 * "WSCONTEXT_KEY" in the parameters map, and otherwise falls back to Current.
 */
package com.garnetor.wasp.security.util;

import java.util.Map;

import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.ServiceEndpointContext;

public class ServerProviderHelper {

    public static ServiceEndpointContext getServiceEndpointContext(Map parameters) {
        if (parameters != null && parameters.containsKey("WSCONTEXT_KEY")
                && parameters.get("WSCONTEXT_KEY") != null) {
            return (ServiceEndpointContext) parameters.get("WSCONTEXT_KEY");
        } else {
            return Current.getServiceEndpointContext();
        }
    }
}
