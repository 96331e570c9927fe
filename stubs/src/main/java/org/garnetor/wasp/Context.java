// Stand-in for the server core's registry of named objects (initial references).
package org.garnetor.wasp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Context {
    static final Map<String, Object> instances = new ConcurrentHashMap<>();

    /** The object registered under the name, or null. */
    public static Object getInstance(String name) {
        return instances.get(name);
    }

    public static Object getInstance(Class type) {
        return getInstance(type.getName());
    }

    public static boolean isRegistered(String name) {
        return instances.containsKey(name);
    }

    public static boolean isRegistered(Class type) {
        return isRegistered(type.getName());
    }
}
