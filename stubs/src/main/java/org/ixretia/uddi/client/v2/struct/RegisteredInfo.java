// Stand-in for the UDDI client's RegisteredInfo structure (UDDI v2): the businesses a publisher owns.
package org.ixretia.uddi.client.v2.struct;

public class RegisteredInfo {
    private final BusinessInfoArrayList businessInfos;

    public RegisteredInfo(BusinessInfoArrayList businessInfos) {
        this.businessInfos = businessInfos;
    }

    public BusinessInfoArrayList getBusinessInfoArrayList() {
        return businessInfos;
    }
}
