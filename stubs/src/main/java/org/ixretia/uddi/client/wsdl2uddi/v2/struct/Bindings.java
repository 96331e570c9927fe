// Stand-in for the wsdl2uddi client's Bindings structure (UDDI v2): the bindings of a mapping (<bindings>).
package org.ixretia.uddi.client.wsdl2uddi.v2.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.w3c.dom.Element;

public class Bindings extends UDDIObject {
    public Bindings(Element element) {
        super(element);
    }

    public BindingArrayList getBindingArrayList() {
        return list(new BindingArrayList(), element, "binding", Binding::new);
    }
}
