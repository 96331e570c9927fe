// Stand-in for the UDDI client's Save_business structure (UDDI v2): businesses to store under a token.
package org.ixretia.uddi.client.v2.struct;

public class Save_business {
    private final BusinessEntityArrayList businessEntities = new BusinessEntityArrayList();
    private String authInfo;

    public void addBusinessEntity(BusinessEntity businessEntity) {
        businessEntities.add(businessEntity);
    }

    public BusinessEntityArrayList getBusinessEntityArrayList() {
        return businessEntities;
    }

    public void setAuthInfo(String authInfo) {
        this.authInfo = authInfo;
    }

    public String getAuthInfo() {
        return authInfo;
    }

    public void setGeneric(String generic) {
    }
}
