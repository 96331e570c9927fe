// Stand-in for the UDDI client's TModelInstanceInfoArrayListIterator structure (UDDI v3): walks a TModelInstanceInfoArrayList.
package org.ixretia.uddi.client.v3.struct;

import java.util.Iterator;
import org.ixretia.uddi.client.base.ArrayListIterator;

public class TModelInstanceInfoArrayListIterator extends ArrayListIterator<TModelInstanceInfo> {
    public TModelInstanceInfoArrayListIterator(Iterator<TModelInstanceInfo> iterator) {
        super(iterator);
    }
}
