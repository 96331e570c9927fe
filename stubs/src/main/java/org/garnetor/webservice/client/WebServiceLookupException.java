// Stand-in for the server core's error of a lookup whose service address can't be used.
package org.garnetor.webservice.client;

import org.ixretia.wasp.webservice.LookupException;

public class WebServiceLookupException extends LookupException {
    public WebServiceLookupException(String message, Throwable reason) {
        super(message, reason);
    }
}
