// Stand-in for the server core's error of a header processor.
package org.garnetor.xmlrpc.header;

public class HeaderProcessingException extends Exception {
    public HeaderProcessingException(String message) {
        super(message);
    }
}
