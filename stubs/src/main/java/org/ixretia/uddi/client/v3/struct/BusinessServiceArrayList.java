// Stand-in for the UDDI client's BusinessServiceArrayList structure (UDDI v3): a list of BusinessService.
package org.ixretia.uddi.client.v3.struct;

import java.util.ArrayList;

public class BusinessServiceArrayList extends ArrayList<BusinessService> {
    public BusinessServiceArrayListIterator businessServiceArrayListIterator() {
        return new BusinessServiceArrayListIterator(iterator());
    }

    public BusinessService[] toArray() {
        return toArray(new BusinessService[0]);
    }
}
