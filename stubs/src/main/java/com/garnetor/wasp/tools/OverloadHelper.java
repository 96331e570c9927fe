// Stand-in for the engine's helper of overloaded service methods: overloads of one name get distinct operation names.
package com.garnetor.wasp.tools;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.garnetor.util.SignatureHelper;

public class OverloadHelper {
    private final Map overloads = new HashMap();

    public static OverloadHelper newInstance() {
        return new OverloadHelper();
    }

    /** Groups the public methods of the class by name, each group ordered by signature. */
    public void init(Class type) {
        Method[] methods = type.getMethods();
        for (int i = 0; i < methods.length; i++) {
            List group = (List) overloads.get(methods[i].getName());
            if (group == null) overloads.put(methods[i].getName(), group = new ArrayList());
            group.add(SignatureHelper.getSignature(methods[i]));
        }
        for (Object group : overloads.values()) ((List) group).sort(null);
    }

    public boolean isOverloaded(Method method) {
        List group = (List) overloads.get(method.getName());
        return group != null && group.size() > 1;
    }

    /** The Java name of the method. */
    public String getRealMethodName(Method method) {
        return method.getName();
    }

    /** For the second and later overloads the name with their position (foo1, foo2, ...); else null (the Java name). */
    public String getWorkaroundMethodName(Method method) {
        if (!isOverloaded(method)) return null;
        int index = ((List) overloads.get(method.getName())).indexOf(SignatureHelper.getSignature(method));
        return index <= 0 ? null : method.getName() + index;
    }
}
