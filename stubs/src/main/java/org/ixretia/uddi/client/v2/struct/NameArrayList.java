// Stand-in for the UDDI client's NameArrayList structure (UDDI v2): a list of Name.
package org.ixretia.uddi.client.v2.struct;

import java.util.ArrayList;

public class NameArrayList extends ArrayList<Name> {
    public NameArrayList() {
    }

    public NameArrayList(Name item) {
        if (item != null) add(item);
    }

    public Name[] toArray() {
        return toArray(new Name[0]);
    }
}
