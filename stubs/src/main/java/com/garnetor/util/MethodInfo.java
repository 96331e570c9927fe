// Stand-in for the core's description of a Java method: its parameter names.
package com.garnetor.util;

import java.lang.reflect.Method;

public class MethodInfo {
    private final Method method;

    public MethodInfo(Method method) {
        this.method = method;
    }

    /** The names the class file keeps (compiled with -parameters), else arg0, arg1, ... */
    public String[] getParameterNames() {
        java.lang.reflect.Parameter[] parameters = method.getParameters();
        String[] names = new String[parameters.length];
        for (int i = 0; i < names.length; i++) names[i] = parameters[i].getName();
        return names;
    }
}
