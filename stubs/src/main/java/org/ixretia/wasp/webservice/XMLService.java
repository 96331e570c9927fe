// Stand-in for the runtime's interface of a service that works on the SOAP message itself.
package org.ixretia.wasp.webservice;

import org.garnetor.xmlrpc.Message;

public interface XMLService {
    /** Reads the request from the message; initOutput() or initFault() makes it the reply, else there is none. */
    void process(Message message) throws Exception;
}
