// Stand-in for the wsdl2uddi client's PortType structure (UDDI v2): a WSDL portType and its tModel (<portType name namespace tModelKey>).
package org.ixretia.uddi.client.wsdl2uddi.v2.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.ixretia.uddi.client.v2.struct.TModel;
import org.w3c.dom.Element;

public class PortType extends UDDIObject {
    public PortType(Element element) {
        super(element);
    }

    public String getName() {
        return attribute("name");
    }

    public String getNamespace() {
        return attribute("namespace");
    }

    public String getTModelKey() {
        return attribute("tModelKey");
    }

    public TModel getTModel() {
        return wrap(child("tModel"), TModel::new);
    }
}
