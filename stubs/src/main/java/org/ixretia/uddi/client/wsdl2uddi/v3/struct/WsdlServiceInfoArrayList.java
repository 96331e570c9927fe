// Stand-in for the wsdl2uddi client's WsdlServiceInfoArrayList structure (UDDI v3): a list of WsdlServiceInfo.
package org.ixretia.uddi.client.wsdl2uddi.v3.struct;

import java.util.ArrayList;

public class WsdlServiceInfoArrayList extends ArrayList<WsdlServiceInfo> {
    public WsdlServiceInfoArrayList() {
    }

    public WsdlServiceInfoArrayList(WsdlServiceInfo item) {
        if (item != null) add(item);
    }

    public WsdlServiceInfo[] toArray() {
        return toArray(new WsdlServiceInfo[0]);
    }
}
