// Stand-in for the server core's service instance states.
package org.ixretia.wasp.webservice;

public class ServiceState {
    public static final int DISABLED = 1, READY = 4, RUNNING = 8;

    public static String stringValue(int state) {
        switch (state) {
            case DISABLED: return "disabled";
            case READY: return "ready";
            case RUNNING: return "running";
            default: return "unknown (" + state + ")";
        }
    }
}
