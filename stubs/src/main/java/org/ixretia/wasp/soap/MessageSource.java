// Stand-in for the engine's source of an incoming message: the message read from the transport with its protocol.
package org.ixretia.wasp.soap;

public interface MessageSource {
    /** "soap11" or "soap12". */
    String getXMLProtocol();
}
