// Stand-in for the UDDI client's TModelDetail structure (UDDI v2): the registry's answer: the TModels found.
package org.ixretia.uddi.client.v2.struct;

public class TModelDetail {
    private final TModelArrayList list;

    public TModelDetail(TModelArrayList list) {
        this.list = list;
    }

    public TModelArrayList getTModelArrayList() {
        return list;
    }
}
