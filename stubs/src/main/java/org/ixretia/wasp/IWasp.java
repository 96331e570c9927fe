// Stand-in for the server core's interface of the running server, registered as "org.ixretia.wasp.Wasp".
package org.ixretia.wasp;

public interface IWasp {
    boolean isWsiCompliant();

    /** The XML protocols of endpoints that name none. */
    String[] getDefaultXMLProtocols();
}
