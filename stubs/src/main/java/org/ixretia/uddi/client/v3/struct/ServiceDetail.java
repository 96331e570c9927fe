// Stand-in for the UDDI client's ServiceDetail structure (UDDI v3): the registry's answer: the BusinessServices found.
package org.ixretia.uddi.client.v3.struct;

public class ServiceDetail {
    private final BusinessServiceArrayList list;

    public ServiceDetail(BusinessServiceArrayList list) {
        this.list = list;
    }

    public BusinessServiceArrayList getBusinessServiceArrayList() {
        return list;
    }
}
