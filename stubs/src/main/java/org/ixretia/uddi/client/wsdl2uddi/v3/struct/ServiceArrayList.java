// Stand-in for the wsdl2uddi client's ServiceArrayList structure (UDDI v3): a list of Service.
package org.ixretia.uddi.client.wsdl2uddi.v3.struct;

import java.util.ArrayList;

public class ServiceArrayList extends ArrayList<Service> {
    public ServiceArrayList() {
    }

    public ServiceArrayList(Service item) {
        if (item != null) add(item);
    }

    public Service[] toArray() {
        return toArray(new Service[0]);
    }
}
