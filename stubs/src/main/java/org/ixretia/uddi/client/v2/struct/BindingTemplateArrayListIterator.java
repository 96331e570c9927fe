// Stand-in for the UDDI client's BindingTemplateArrayListIterator structure (UDDI v2): walks a BindingTemplateArrayList.
package org.ixretia.uddi.client.v2.struct;

import java.util.Iterator;
import org.ixretia.uddi.client.base.ArrayListIterator;

public class BindingTemplateArrayListIterator extends ArrayListIterator<BindingTemplate> {
    public BindingTemplateArrayListIterator(Iterator<BindingTemplate> iterator) {
        super(iterator);
    }
}
