// Stand-in for the server core's class space: the class loader of deployed packages.
package com.garnetor.wasp;

public class ClassSpace {
    private final ClassLoader loader;

    public ClassSpace(ClassLoader loader) {
        this.loader = loader;
    }

    public ClassLoader getClassLoader() {
        return loader;
    }
}
