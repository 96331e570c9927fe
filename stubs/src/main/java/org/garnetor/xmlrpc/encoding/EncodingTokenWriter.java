// Stand-in for the engine's writer of SOAP encoding (rpc/encoded), which the plain document/literal engine does not
// write.
package org.garnetor.xmlrpc.encoding;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;

public interface EncodingTokenWriter {

    void writeStructureStart(QName name, QName type, int[] structPos, String id) throws java.io.IOException;

    void writeStructureEnd() throws java.io.IOException;

    /** Writes a QName value as the element of the name. */
    void writeQName(QName name, QName type, QName value, int[] structPos, String id) throws java.io.IOException;

    /** The writer of the XML the encoding writes into. */
    void setTokenWriter(TokenWriter writer);

    void flush() throws java.io.IOException;
}
