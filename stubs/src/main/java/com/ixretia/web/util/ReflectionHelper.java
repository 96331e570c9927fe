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

    private static Object read(Object o, String p) throws Exception {
        String cap = Character.toUpperCase(p.charAt(0)) + p.substring(1);
        for (String getter : new String[] {"get" + cap, "is" + cap}) {
            try {
                Method m = o.getClass().getMethod(getter);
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
