// Stand-in for the wsdl2uddi client's PortInfoArrayList structure (UDDI v2): a list of PortInfo.
package org.ixretia.uddi.client.wsdl2uddi.v2.struct;

import java.util.ArrayList;

public class PortInfoArrayList extends ArrayList<PortInfo> {
    public PortInfoArrayList() {
    }

    public PortInfoArrayList(PortInfo item) {
        if (item != null) add(item);
    }

    public PortInfo[] toArray() {
        return toArray(new PortInfo[0]);
    }
}
