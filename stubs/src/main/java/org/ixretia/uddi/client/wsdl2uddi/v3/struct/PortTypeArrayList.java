// Stand-in for the wsdl2uddi client's PortTypeArrayList structure (UDDI v3): a list of PortType.
package org.ixretia.uddi.client.wsdl2uddi.v3.struct;

import java.util.ArrayList;

public class PortTypeArrayList extends ArrayList<PortType> {
    public PortTypeArrayList() {
    }

    public PortTypeArrayList(PortType item) {
        if (item != null) add(item);
    }

    public PortType[] toArray() {
        return toArray(new PortType[0]);
    }
}
