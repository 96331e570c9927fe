// Stand-in for the UDDI client's BusinessServiceArrayListIterator structure (UDDI v3): walks a BusinessServiceArrayList.
package org.ixretia.uddi.client.v3.struct;

import java.util.Iterator;
import org.ixretia.uddi.client.base.ArrayListIterator;

public class BusinessServiceArrayListIterator extends ArrayListIterator<BusinessService> {
    public BusinessServiceArrayListIterator(Iterator<BusinessService> iterator) {
        super(iterator);
    }
}
