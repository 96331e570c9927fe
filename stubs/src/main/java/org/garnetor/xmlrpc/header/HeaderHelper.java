// Stand-in for the server core's header helper: writers for new headers.
package org.garnetor.xmlrpc.header;

import org.garnetor.xml.XMLWriterReader;

public class HeaderHelper {
    private static final HeaderHelper instance = new HeaderHelper();

    public static HeaderHelper getInstance() {
        return instance;
    }

    public XMLWriterReader createWriterTokenizer() {
        return new XMLWriterReader();
    }
}
