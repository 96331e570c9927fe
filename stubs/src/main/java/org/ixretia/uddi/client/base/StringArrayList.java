// Stand-in for the UDDI client's list of strings (keys of a request).
package org.ixretia.uddi.client.base;

import java.util.ArrayList;

public class StringArrayList extends ArrayList<String> {
}
