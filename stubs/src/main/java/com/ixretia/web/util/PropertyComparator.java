// Stand-in for the web-bean UI framework's (server core) comparator of objects by a (dotted) property: Comparable
// values in their order, others by their text; null first.
package com.ixretia.web.util;

import java.util.Comparator;

public class PropertyComparator implements Comparator {
    public static final int SORT_ORDER_ASCENDING = 1;
    public static final int SORT_ORDER_DESCENDING = -1;
    private static final ReflectionHelper helper = new ReflectionHelper();
    private final String property;
    private final int order;
    private final com.ixretia.web.webbean.datatype.DataType dataType;

    public PropertyComparator(String property) { this(property, SORT_ORDER_ASCENDING); }

    public PropertyComparator(String property, int order) { this(property, order, null); }

    /** Compares the values' texts in the data type. */
    public PropertyComparator(String property, int order, com.ixretia.web.webbean.datatype.DataType dataType) {
        this.property = property;
        this.order = order;
        this.dataType = dataType;
    }

    public int compare(Object o1, Object o2) {
        try {
            Object a = helper.readPropertyObject(o1, property), b = helper.readPropertyObject(o2, property);
            if (dataType != null) {
                a = dataType.objectToWeb(a);
                b = dataType.objectToWeb(b);
            }
            if (a == null || b == null) return order * (a == null ? (b == null ? 0 : -1) : 1);
            if (a instanceof Comparable && a.getClass() == b.getClass()) return order * ((Comparable) a).compareTo(b);
            return order * a.toString().compareTo(b.toString());
        } catch (PropertyAccessException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
