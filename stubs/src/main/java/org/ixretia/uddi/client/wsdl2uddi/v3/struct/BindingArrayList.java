// Stand-in for the wsdl2uddi client's BindingArrayList structure (UDDI v3): a list of Binding.
package org.ixretia.uddi.client.wsdl2uddi.v3.struct;

import java.util.ArrayList;

public class BindingArrayList extends ArrayList<Binding> {
    public BindingArrayList() {
    }

    public BindingArrayList(Binding item) {
        if (item != null) add(item);
    }

    public Binding[] toArray() {
        return toArray(new Binding[0]);
    }
}
