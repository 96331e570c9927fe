// Stand-in for the UDDI client's KeyedReferenceArrayList structure (UDDI v3): a list of KeyedReference.
package org.ixretia.uddi.client.v3.struct;

import java.util.ArrayList;

public class KeyedReferenceArrayList extends ArrayList<KeyedReference> {
    public KeyedReferenceArrayListIterator keyedReferenceArrayListIterator() {
        return new KeyedReferenceArrayListIterator(iterator());
    }
}
