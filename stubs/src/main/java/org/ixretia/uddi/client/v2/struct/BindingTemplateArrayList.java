// Stand-in for the UDDI client's BindingTemplateArrayList structure (UDDI v2): a list of BindingTemplate.
package org.ixretia.uddi.client.v2.struct;

import java.util.ArrayList;

public class BindingTemplateArrayList extends ArrayList<BindingTemplate> {
    public BindingTemplateArrayListIterator bindingTemplateArrayListIterator() {
        return new BindingTemplateArrayListIterator(iterator());
    }

    public BindingTemplate[] toArray() {
        return toArray(new BindingTemplate[0]);
    }
}
