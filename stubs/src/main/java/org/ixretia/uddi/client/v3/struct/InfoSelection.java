// Stand-in for the UDDI client's InfoSelection (UDDI v3): which entities get_registeredInfo lists.
package org.ixretia.uddi.client.v3.struct;

public enum InfoSelection {
    all
}
