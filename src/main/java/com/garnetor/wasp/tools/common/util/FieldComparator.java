package com.garnetor.wasp.tools.common.util;

import java.util.Comparator;

/**
 * Orders values by their natural order (names sort as strings); null comes first.
 */
public class FieldComparator implements Comparator {

    public static FieldComparator newInstance() {
        return new FieldComparator();
    }

    public int compare(Object o1, Object o2) {
        if (o1 == null || o2 == null) return o1 == null ? (o2 == null ? 0 : -1) : 1;
        return ((Comparable) o1).compareTo(o2);
    }
}
