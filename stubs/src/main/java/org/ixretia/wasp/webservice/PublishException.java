// Stand-in for the server core's error of a service that cannot be published.
package org.ixretia.wasp.webservice;

public class PublishException extends Exception {
    public PublishException(String message) { super(message); }

    public PublishException(Throwable cause) { super(cause); }

    public PublishException(String message, Throwable cause) { super(message, cause); }
}
