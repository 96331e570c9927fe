// Stand-in for the engine's limit of the service objects an endpoint instantiates automatically (one per call
// context); without a limit set any number may be made.
package com.garnetor.wasp.server.adaptor;

public class InstanceNumberLimitorImpl {
    private final Object lock = new Object();
    private int maxInstances = -1;
    private int instances;

    public Object getObjectAccessLock() {
        return lock;
    }

    public void setMaxInstances(int maxInstances) {
        this.maxInstances = maxInstances;
    }

    /** True while the limit allows one more instance, which is then counted. */
    public boolean canCreateInstance() {
        if (maxInstances >= 0 && instances >= maxInstances) return false;
        instances++;
        return true;
    }
}
