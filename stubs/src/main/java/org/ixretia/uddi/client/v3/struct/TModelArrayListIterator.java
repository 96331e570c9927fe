// Stand-in for the UDDI client's TModelArrayListIterator structure (UDDI v3): walks a TModelArrayList.
package org.ixretia.uddi.client.v3.struct;

import java.util.Iterator;
import org.ixretia.uddi.client.base.ArrayListIterator;

public class TModelArrayListIterator extends ArrayListIterator<TModel> {
    public TModelArrayListIterator(Iterator<TModel> iterator) {
        super(iterator);
    }
}
