// Stand-in for the UDDI client's OverviewDocArrayListIterator structure (UDDI v3): walks a OverviewDocArrayList.
package org.ixretia.uddi.client.v3.struct;

import java.util.Iterator;
import org.ixretia.uddi.client.base.ArrayListIterator;

public class OverviewDocArrayListIterator extends ArrayListIterator<OverviewDoc> {
    public OverviewDocArrayListIterator(Iterator<OverviewDoc> iterator) {
        super(iterator);
    }
}
