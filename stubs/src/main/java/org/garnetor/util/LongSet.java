// Stand-in for the server core's org.garnetor.util.LongSet: a set of longs kept as closed intervals.
package org.garnetor.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A set of long numbers held as sorted, disjoint intervals. begin() remembers the content, which
 * rollback() puts back and commit() forgets.
 */
public class LongSet implements Serializable {
    private static final long serialVersionUID = 1L;

    /** One interval of the set, both ends included. */
    public static class LongPoint implements Serializable {
        private static final long serialVersionUID = 1L;
        private long lower;
        private long upper;

        LongPoint(long lower, long upper) {
            this.lower = lower;
            this.upper = upper;
        }

        public long getLower() {
            return lower;
        }

        public long getUpper() {
            return upper;
        }

        public String toString() {
            return lower == upper ? String.valueOf(lower) : lower + "-" + upper;
        }
    }

    private List points = new ArrayList();
    private transient List saved;

    /** Adds the numbers from lower to upper. */
    public synchronized void add(long lower, long upper) {
        List merged = new ArrayList();
        int i = 0;
        while (i < points.size() && ((LongPoint) points.get(i)).upper < lower - 1) {
            merged.add(points.get(i++));
        }
        while (i < points.size() && ((LongPoint) points.get(i)).lower <= upper + 1) {
            LongPoint p = (LongPoint) points.get(i++);
            lower = Math.min(lower, p.lower);
            upper = Math.max(upper, p.upper);
        }
        merged.add(new LongPoint(lower, upper));
        while (i < points.size()) {
            merged.add(points.get(i++));
        }
        points = merged;
    }

    public void add(long number) {
        add(number, number);
    }

    public synchronized boolean isEmpty() {
        return points.isEmpty();
    }

    /** The intervals, lowest first. */
    public synchronized Iterator getPoints() {
        return new ArrayList(points).iterator();
    }

    public synchronized void begin() {
        saved = new ArrayList(points);
    }

    public synchronized void commit() {
        saved = null;
    }

    public synchronized void rollback() {
        if (saved != null) {
            points = saved;
            saved = null;
        }
    }

    public synchronized String toString() {
        return points.toString();
    }
}
