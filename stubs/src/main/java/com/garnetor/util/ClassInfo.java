// Stand-in for the core's description of a Java class: its methods.
package com.garnetor.util;

import java.lang.reflect.Method;

public class ClassInfo {
    /** The description of the method. */
    public MethodInfo getMethodInfo(Method method) {
        return new MethodInfo(method);
    }
}
