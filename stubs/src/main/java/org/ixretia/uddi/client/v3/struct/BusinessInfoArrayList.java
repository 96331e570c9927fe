// Stand-in for the UDDI client's BusinessInfoArrayList structure (UDDI v3): a list of BusinessInfo.
package org.ixretia.uddi.client.v3.struct;

import java.util.ArrayList;

public class BusinessInfoArrayList extends ArrayList<BusinessInfo> {
    public BusinessInfoArrayList() {
    }

    public BusinessInfoArrayList(BusinessInfo item) {
        if (item != null) add(item);
    }

    public BusinessInfo[] toArray() {
        return toArray(new BusinessInfo[0]);
    }
}
