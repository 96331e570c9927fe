// Stand-in for the UDDI client's DescriptionArrayList structure (UDDI v3): a list of Description.
package org.ixretia.uddi.client.v3.struct;

import java.util.ArrayList;

public class DescriptionArrayList extends ArrayList<Description> {
    public DescriptionArrayList() {
    }

    public DescriptionArrayList(Description item) {
        if (item != null) add(item);
    }

    public Description[] toArray() {
        return toArray(new Description[0]);
    }
}
