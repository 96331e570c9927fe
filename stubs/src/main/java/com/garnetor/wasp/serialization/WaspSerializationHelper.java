// Stand-in for the engine's serialization helper: the serialized properties of a bean class.
package com.garnetor.wasp.serialization;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

public class WaspSerializationHelper {
    /** Name to Field (public instance fields) or PropertyDescriptor (properties with a getter and a setter). */
    public static Map getProperties(Class type) throws IntrospectionException {
        Map properties = new LinkedHashMap();
        Field[] fields = type.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (!Modifier.isStatic(fields[i].getModifiers())) properties.put(fields[i].getName(), fields[i]);
        }
        PropertyDescriptor[] descriptors = Introspector.getBeanInfo(type, Object.class).getPropertyDescriptors();
        for (int i = 0; i < descriptors.length; i++) {
            if (descriptors[i].getReadMethod() != null && descriptors[i].getWriteMethod() != null)
                properties.put(descriptors[i].getName(), descriptors[i]);
        }
        return properties;
    }
}
