// Stand-in for the web-bean UI framework's (server core) property reader: a property of an object through its
// getter (getX/isX) or public field; a dotted name ("serviceEndpoint.path") goes through the nested objects.
package com.ixretia.web.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionHelper {
    public Object readPropertyObject(Object o, String property) throws PropertyAccessException {
        try {
            for (String p : property.split("\\.")) {
                if (o == null) return null;
                o = read(o, p);
            }
            return o;
        } catch (Exception e) {
            throw new PropertyAccessException("Can not read property " + property + " of " + o, e);
        }
    }

    /** The getter as declared by a public class or interface of the object's exported packages (e.g. a JDK
     *  certificate's getters through java.security.cert.X509Certificate). */
    private static Method accessible(Class c, String getter) {
        if (c == null) return null;
        if (java.lang.reflect.Modifier.isPublic(c.getModifiers()) && c.getModule().isExported(c.getPackageName())) {
            try {
                return c.getMethod(getter);
            } catch (NoSuchMethodException e) {
                return null;
            }
        }
        Method m = accessible(c.getSuperclass(), getter);
        for (Class i : c.getInterfaces()) if (m == null) m = accessible(i, getter);
        return m;
    }

    private static Object read(Object o, String p) throws Exception {
        String cap = Character.toUpperCase(p.charAt(0)) + p.substring(1);
        for (String getter : new String[] {"get" + cap, "is" + cap}) {
            Method m = accessible(o.getClass(), getter);
            if (m != null) return m.invoke(o);
            try {
                m = o.getClass().getMethod(getter);
                m.setAccessible(true);
                return m.invoke(o);
            } catch (NoSuchMethodException e) {
                // next form
            }
        }
        Field f = o.getClass().getField(p);
        return f.get(o);
    }
}
