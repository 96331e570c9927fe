// Stand-in for the server core's error of a client lookup.
package org.ixretia.wasp.webservice;

import org.garnetor.util.WrappedException;

public class LookupException extends WrappedException {
    public LookupException(String message) {
        super(message);
    }

    public LookupException(String message, Throwable reason) {
        super(message, reason);
    }
}
