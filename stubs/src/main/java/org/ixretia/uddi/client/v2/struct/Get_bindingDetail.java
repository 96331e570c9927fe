// Stand-in for the UDDI client's Get_bindingDetail structure (UDDI v2): asks the registry for the structures of the keys added.
package org.ixretia.uddi.client.v2.struct;

import org.ixretia.uddi.InvalidParameterException;
import org.ixretia.uddi.client.base.StringArrayList;

public class Get_bindingDetail {
    private final StringArrayList bindingKeys = new StringArrayList();

    public void addBindingKey(String key) throws InvalidParameterException {
        if (key == null) throw new InvalidParameterException("bindingKey is null");
        bindingKeys.add(key);
    }

    public StringArrayList getBindingKeyArrayList() {
        return bindingKeys;
    }
}
