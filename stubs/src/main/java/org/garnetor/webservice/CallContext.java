// Stand-in for the server core's older face of the call context: the context data of the call the current
// thread serves or makes (Current.getCallContext()).
package org.garnetor.webservice;

import java.util.Map;

import org.ixretia.wasp.webservice.Current;

public class CallContext {
    /** The context of the endpoint a request names when a handler of the server (the session manager) serves it. */
    public static final String PARAMETER_HANDLER_WS_CONTEXT = "CallContext.handlerServiceEndpointContext";

    private final Map data;

    private CallContext(Map data) {
        this.data = data;
    }

    /** The context of the current call. */
    public static CallContext getInstance() {
        return new CallContext(Current.getCallContext().getContextData());
    }

    public Object get(Object key) {
        return data.get(key);
    }

    public void put(Object key, Object value) {
        data.put(key, value);
    }
}
