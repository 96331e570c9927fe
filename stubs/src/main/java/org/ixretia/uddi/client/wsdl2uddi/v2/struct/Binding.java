// Stand-in for the wsdl2uddi client's Binding structure (UDDI v2): a WSDL binding and its tModel (<binding name namespace tModelKey>).
package org.ixretia.uddi.client.wsdl2uddi.v2.struct;

import org.ixretia.uddi.client.base.UDDIObject;
import org.ixretia.uddi.client.v2.struct.TModel;
import org.w3c.dom.Element;

public class Binding extends UDDIObject {
    public Binding(Element element) {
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
