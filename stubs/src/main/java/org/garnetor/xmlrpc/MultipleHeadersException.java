// Stand-in for the server core's error of a message holding a header more than once.
package org.garnetor.xmlrpc;

public class MultipleHeadersException extends Exception {
    public MultipleHeadersException(String message) {
        super(message);
    }
}
