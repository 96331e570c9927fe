// Stand-in for the engine's JAX-RPC helper: holders (javax.xml.rpc.holders.Holder, their public field "value").
package com.garnetor.wasp.serialization;

import java.lang.reflect.Field;

public class JaxRPC {
    public static boolean isHolder(Class type) {
        return javax.xml.rpc.holders.Holder.class.isAssignableFrom(type);
    }

    public static boolean isHolder(Object value) {
        return value instanceof javax.xml.rpc.holders.Holder;
    }

    public static Class getHolderValueClass(Object holder) {
        return valueField(holder).getType();
    }

    public static Object getHolderValue(Object holder) {
        try {
            return valueField(holder).get(holder);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e.toString(), e);
        }
    }

    private static Field valueField(Object holder) {
        try {
            return holder.getClass().getField("value");
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(holder.getClass() + " is no holder", e);
        }
    }
}
