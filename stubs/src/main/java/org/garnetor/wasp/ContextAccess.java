// Stand-in (server core): write access to the Context registry for the core stand-ins.
package org.garnetor.wasp;

public class ContextAccess {
    public static void put(String name, Object instance) { Context.instances.put(name, instance); }
    public static void remove(String name) { Context.instances.remove(name); }
    public static void clear() { Context.instances.clear(); }
}
