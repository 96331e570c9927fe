// Stand-in for the engine's error of an incoming message of a type it does not read.
package org.ixretia.wasp.soap;

public class UnsupportedMessageTypeException extends Exception {
    public UnsupportedMessageTypeException(String type) {
        super(type);
    }
}
