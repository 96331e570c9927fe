/*
 * Keeps two hash maps, one from x to y and one from y to x, so each pair stored by put can be
 * looked up from either side, and the iterators walk the keys of one side.
 */
package com.ixretia.web.invocation.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DoubleMap {

    private Map xy;
    private Map yx;

    public DoubleMap(){
        xy = new HashMap();
        yx = new HashMap();
    }

    // Uses the given map for one direction and builds its inverse for the other.
    public DoubleMap(Map x, boolean isXy) {
        Map y = new HashMap();
        Iterator iterator = x.keySet().iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            Object value = x.get(key);
            // When several keys share a value, the inverse keeps only the key that the iteration
            // reaches last.
            y.put(value, key);
        }
        if (isXy) {
            // The given map is kept itself, not copied, so later puts also change the caller's
            // map.
            xy = x;
            yx = y;
        } else {
            yx = x;
            xy = y;
        }
    }

    public void put(Object x, Object y) {
        xy.put(x, y);
        yx.put(y, x);
    }

    /**
     * True looks up by x and false looks up by y.
     */
    public Object get(Object x, boolean isXy) {
        return isXy ? xy.get(x) : yx.get(x);
    }

    public Object getXy(Object x) {
        return xy.get(x);
    }

    public Object getYx(Object x) {
        return yx.get(x);
    }

    public boolean containsX(Object key) {
        return xy.containsKey(key);
    }

    public boolean containsY(Object key) {
        return yx.containsKey(key);
    }

    public Iterator iteratorXy() {
        return xy.keySet().iterator();
    }

    public Iterator iteratorYx() {
        return yx.keySet().iterator();
    }

    public Iterator iterator(boolean isXy) {
        return isXy ? xy.keySet().iterator() : yx.keySet().iterator();
    }
}
