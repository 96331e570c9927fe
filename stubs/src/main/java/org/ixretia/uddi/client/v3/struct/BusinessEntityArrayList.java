// Stand-in for the UDDI client's BusinessEntityArrayList structure (UDDI v3): a list of BusinessEntity.
package org.ixretia.uddi.client.v3.struct;

import java.util.ArrayList;

public class BusinessEntityArrayList extends ArrayList<BusinessEntity> {
    public BusinessEntityArrayList() {
    }

    public BusinessEntityArrayList(BusinessEntity item) {
        if (item != null) add(item);
    }

    public BusinessEntity[] toArray() {
        return toArray(new BusinessEntity[0]);
    }
}
