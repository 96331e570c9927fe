// Stand-in for the UDDI client's Get_serviceDetail structure (UDDI v2): asks the registry for the structures of the keys added.
package org.ixretia.uddi.client.v2.struct;

import org.ixretia.uddi.InvalidParameterException;
import org.ixretia.uddi.client.base.StringArrayList;

public class Get_serviceDetail {
    private final StringArrayList serviceKeys = new StringArrayList();

    public void addServiceKey(String key) throws InvalidParameterException {
        if (key == null) throw new InvalidParameterException("serviceKey is null");
        serviceKeys.add(key);
    }

    public StringArrayList getServiceKeyArrayList() {
        return serviceKeys;
    }
}
