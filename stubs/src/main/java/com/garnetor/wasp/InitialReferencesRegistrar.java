// Stand-in for the server core's registrar of initial references; it fills org.garnetor.wasp.Context.
package com.garnetor.wasp;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.ContextAccess;

public class InitialReferencesRegistrar {

    public static void addInitialReference(String name, Object instance) {
        if (instance == null) removeInitialReference(name);
        else ContextAccess.put(name, instance);
    }

    public static void removeInitialReference(String name) {
        ContextAccess.remove(name);
    }

    public static Object getInstance(String name) {
        return Context.getInstance(name);
    }
}
