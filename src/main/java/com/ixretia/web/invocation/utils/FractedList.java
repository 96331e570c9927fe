/*
 * An ArrayList whose set and get take indexes past the end instead of throwing.
 */
package com.ixretia.web.invocation.utils;

import java.util.ArrayList;

public class FractedList extends ArrayList {

    public FractedList() {
        super();
    }

    public Object set(int index, Object o) {
        try {
            return super.set(index, o);
        } catch (IndexOutOfBoundsException e) {
            // Pad with nulls up to the index, then append the element.
            for (int i = size(); i < index; i++) {
                super.add(null);
            }
            super.add(o);
            // Returns null because nothing was replaced; for example, with size 2, set(5, o)
            // leaves nulls at 2 to 4 and o at 5.
            return null;
        }
    }

    public Object get(int index) {
        try {
            return super.get(index);
        } catch (IndexOutOfBoundsException e) {
            // Any index out of range, including a negative one, reads as null.
            return null;
        }
    }
}
