// Stand-in for the UDDI client's TModelArrayList structure (UDDI v3): a list of TModel.
package org.ixretia.uddi.client.v3.struct;

import java.util.ArrayList;

public class TModelArrayList extends ArrayList<TModel> {
    public TModelArrayListIterator tModelArrayListIterator() {
        return new TModelArrayListIterator(iterator());
    }
}
