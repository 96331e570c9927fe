// Stand-in for the server core's SOAP header processor, called around each call of its endpoint.
package org.garnetor.xmlrpc.header;

import org.garnetor.xmlrpc.Message;

public interface HeaderProcessor {
    void processInput(Message message) throws HeaderProcessingException;

    void processOutput(Message message) throws HeaderProcessingException;

    void processInputFault(Message message) throws HeaderProcessingException;

    void processOutputFault(Message message) throws HeaderProcessingException;
}
