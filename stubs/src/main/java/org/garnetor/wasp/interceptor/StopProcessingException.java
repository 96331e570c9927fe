// Stand-in for the server core's signal of an interceptor that has answered the request itself.
package org.garnetor.wasp.interceptor;

public class StopProcessingException extends Exception {
    public StopProcessingException() {
    }

    public StopProcessingException(String message) {
        super(message);
    }
}
