// Stand-in for the core's helper of Java signatures: a method's JVM descriptor.
package com.garnetor.util;

import java.lang.reflect.Method;

public class SignatureHelper {
    /** E.g. "(Ljava/lang/String;I)V". */
    public static String getSignature(Method method) {
        StringBuilder b = new StringBuilder("(");
        Class[] params = method.getParameterTypes();
        for (int i = 0; i < params.length; i++) b.append(descriptor(params[i]));
        return b.append(')').append(descriptor(method.getReturnType())).toString();
    }

    private static String descriptor(Class type) {
        if (type.isArray()) return type.getName().replace('.', '/');
        if (!type.isPrimitive()) return "L" + type.getName().replace('.', '/') + ";";
        return type == void.class ? "V" : type == boolean.class ? "Z" : type == byte.class ? "B" : type == char.class ? "C"
            : type == short.class ? "S" : type == int.class ? "I" : type == long.class ? "J" : type == float.class ? "F" : "D";
    }
}
