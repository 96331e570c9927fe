// Stand-in for the UDDI client's OverviewDocArrayList structure (UDDI v3): a list of OverviewDoc.
package org.ixretia.uddi.client.v3.struct;

import java.util.ArrayList;

public class OverviewDocArrayList extends ArrayList<OverviewDoc> {
    public OverviewDocArrayListIterator overviewDocArrayListIterator() {
        return new OverviewDocArrayListIterator(iterator());
    }
}
