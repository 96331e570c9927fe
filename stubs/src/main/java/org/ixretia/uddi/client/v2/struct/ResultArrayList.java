// Stand-in for the UDDI client's ResultArrayList structure (UDDI v2): a list of Result.
package org.ixretia.uddi.client.v2.struct;

import java.util.ArrayList;

public class ResultArrayList extends ArrayList<Result> {
    public ResultArrayList() {
    }

    public ResultArrayList(Result item) {
        if (item != null) add(item);
    }

    public Result[] toArray() {
        return toArray(new Result[0]);
    }
}
