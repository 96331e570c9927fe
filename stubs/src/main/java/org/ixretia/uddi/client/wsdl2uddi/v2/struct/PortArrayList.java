// Stand-in for the wsdl2uddi client's PortArrayList structure (UDDI v2): a list of Port.
package org.ixretia.uddi.client.wsdl2uddi.v2.struct;

import java.util.ArrayList;

public class PortArrayList extends ArrayList<Port> {
    public PortArrayList() {
    }

    public PortArrayList(Port item) {
        if (item != null) add(item);
    }

    public Port[] toArray() {
        return toArray(new Port[0]);
    }
}
