// Stand-in for the engine's writer of SOAP encoding (rpc/encoded), which the plain document/literal engine does not
// write.
package org.garnetor.xmlrpc.encoding;

import javax.xml.namespace.QName;

public interface EncodingTokenWriter {

    void writeStructureStart(QName name, QName type, int[] structPos, String id) throws java.io.IOException;

    void writeStructureEnd() throws java.io.IOException;
}
