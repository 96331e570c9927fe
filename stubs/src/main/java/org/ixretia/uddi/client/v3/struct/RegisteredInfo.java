// Stand-in for the UDDI client's RegisteredInfo structure (UDDI v3): the businesses a publisher owns.
package org.ixretia.uddi.client.v3.struct;

public class RegisteredInfo {
    private final BusinessInfoArrayList businessInfos;

    public RegisteredInfo(BusinessInfoArrayList businessInfos) {
        this.businessInfos = businessInfos;
    }

    public BusinessInfoArrayList getBusinessInfoArrayList() {
        return businessInfos;
    }
}
