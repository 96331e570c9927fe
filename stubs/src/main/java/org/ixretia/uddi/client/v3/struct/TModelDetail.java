// Stand-in for the UDDI client's TModelDetail structure (UDDI v3): the registry's answer: the TModels found.
package org.ixretia.uddi.client.v3.struct;

public class TModelDetail {
    private final TModelArrayList list;

    public TModelDetail(TModelArrayList list) {
        this.list = list;
    }

    public TModelArrayList getTModelArrayList() {
        return list;
    }
}
