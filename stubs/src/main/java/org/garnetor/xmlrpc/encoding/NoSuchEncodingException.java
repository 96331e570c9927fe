// Stand-in for the engine's error of an encoding (id and URI) that the encoding repository does not have.
package org.garnetor.xmlrpc.encoding;

public class NoSuchEncodingException extends Exception {
    public NoSuchEncodingException(String message) {
        super(message);
    }
}
