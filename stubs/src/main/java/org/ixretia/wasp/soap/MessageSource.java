// Stand-in for the engine's source of an incoming message: the message read from the transport (the
// MessageSourceImpl), with its protocol, MIME headers and parts.
package org.ixretia.wasp.soap;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

public interface MessageSource {
    /** "soap11", "soap12" or "httpget". */
    String getXMLProtocol();

    /** The part holding the XML document. */
    MessagePart getXMLPart();

    /** The parts of the message (MessagePart), the XML part first. */
    Iterator getParts() throws IOException;

    String getMimeHeader(String name) throws IOException;

    Set getHeaderNames() throws IOException;

    /** Frees the source and what it read. */
    void release();
}
