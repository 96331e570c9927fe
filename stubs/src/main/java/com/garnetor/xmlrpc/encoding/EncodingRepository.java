// Stand-in for the engine's repository of SOAP encodings (Context "com.garnetor.xmlrpc.encoding.EncodingRepository"):
// the readers and writers of an encoding by id and URI. The plain document/literal engine has none.
package com.garnetor.xmlrpc.encoding;

import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;

public class EncodingRepository {

    public EncodingTokenizer getEncodingTokenizer(String encodingId, String encodingURI) throws NoSuchEncodingException {
        throw new NoSuchEncodingException("No encoding " + encodingId + " (" + encodingURI + "): the plain engine serves document/literal only");
    }

    public EncodingTokenWriter getEncodingTokenWriter(String encodingId, String encodingURI) throws NoSuchEncodingException {
        throw new NoSuchEncodingException("No encoding " + encodingId + " (" + encodingURI + "): the plain engine serves document/literal only");
    }
}
