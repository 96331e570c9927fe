// Stand-in for the UDDI client's TModelInstanceInfoArrayList structure (UDDI v3): a list of TModelInstanceInfo.
package org.ixretia.uddi.client.v3.struct;

import java.util.ArrayList;

public class TModelInstanceInfoArrayList extends ArrayList<TModelInstanceInfo> {
    public TModelInstanceInfoArrayListIterator tModelInstanceInfoArrayListIterator() {
        return new TModelInstanceInfoArrayListIterator(iterator());
    }
}
