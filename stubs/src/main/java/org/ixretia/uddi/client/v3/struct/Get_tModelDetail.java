// Stand-in for the UDDI client's Get_tModelDetail structure (UDDI v3): asks the registry for the tModels of the keys.
package org.ixretia.uddi.client.v3.struct;

import org.ixretia.uddi.client.base.StringArrayList;

public class Get_tModelDetail {
    private final StringArrayList tModelKeys;

    public Get_tModelDetail(StringArrayList tModelKeys) {
        this.tModelKeys = tModelKeys;
    }

    public StringArrayList getTModelKeyArrayList() {
        return tModelKeys;
    }
}
