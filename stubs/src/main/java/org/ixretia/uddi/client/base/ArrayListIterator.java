// Stand-in for the UDDI client's typed list iterators (the XxxArrayListIterator classes extend it).
package org.ixretia.uddi.client.base;

import java.util.Iterator;

public class ArrayListIterator<T> {
    private final Iterator<T> iterator;

    protected ArrayListIterator(Iterator<T> iterator) {
        this.iterator = iterator;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public T next() {
        return iterator.next();
    }
}
