// Stand-in for the runtime's object pool: released objects are kept and handed out again.
package com.garnetor.util;

import java.util.ArrayList;
import java.util.List;

public class Pool {
    private final List free = new ArrayList();

    /** A released object, or null when none is free. */
    public synchronized Object get() {
        return free.isEmpty() ? null : free.remove(free.size() - 1);
    }

    public synchronized void release(Object object) {
        free.add(object);
    }
}
