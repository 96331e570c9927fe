// Stand-in for the server core's XML token writer: elements are entered, given attributes and content, and left.
package org.garnetor.xml;

import java.io.IOException;

public interface TokenWriter {

    void enter(String namespace, String localName) throws IOException;

    void writeAttribute(String namespace, String localName, String value) throws IOException;

    void leave() throws IOException;

    void writeContent(String text) throws IOException;

    /** An attribute of the XML namespace (xml:lang, ...). */
    void writeXmlAttribute(String localName, String value) throws IOException;

    /** The prefix declared for the namespace where the writer stands, or null. */
    String getPrefixForNamespace(String namespace);

    void flush() throws IOException;
}
