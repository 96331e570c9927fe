// Stand-in for the runtime's helper that sets the context class loader of the current thread.
package com.garnetor.wasp.classloader;

public class ContextClassLoaderHelper {
    public static void setContextClassLoader(ClassLoader classLoader) {
        Thread.currentThread().setContextClassLoader(classLoader);
    }
}
