// Stand-in for the UDDI client's BindingDetail structure (UDDI v2): the registry's answer: the BindingTemplates found.
package org.ixretia.uddi.client.v2.struct;

public class BindingDetail {
    private final BindingTemplateArrayList list;

    public BindingDetail(BindingTemplateArrayList list) {
        this.list = list;
    }

    public BindingTemplateArrayList getBindingTemplateArrayList() {
        return list;
    }
}
