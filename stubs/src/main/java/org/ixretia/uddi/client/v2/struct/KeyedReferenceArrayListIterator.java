// Stand-in for the UDDI client's KeyedReferenceArrayListIterator structure (UDDI v2): walks a KeyedReferenceArrayList.
package org.ixretia.uddi.client.v2.struct;

import java.util.Iterator;
import org.ixretia.uddi.client.base.ArrayListIterator;

public class KeyedReferenceArrayListIterator extends ArrayListIterator<KeyedReference> {
    public KeyedReferenceArrayListIterator(Iterator<KeyedReference> iterator) {
        super(iterator);
    }
}
