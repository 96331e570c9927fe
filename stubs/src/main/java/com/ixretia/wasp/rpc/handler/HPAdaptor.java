// Stand-in for the server core's adaptor that runs a SOAP header processor as a JAX-RPC handler: a request is its
// input, a response its output, a fault its output fault.
package com.ixretia.wasp.rpc.handler;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.SAAJMessage;
import org.garnetor.xmlrpc.header.HeaderProcessingException;
import org.garnetor.xmlrpc.header.HeaderProcessor;

public class HPAdaptor extends GenericHandler {
    private final HeaderProcessor processor;
    private final WaspHandlerInfoImpl info;

    public HPAdaptor(HeaderProcessor processor, WaspHandlerInfoImpl info) {
        this.processor = processor;
        this.info = info;
    }

    public QName[] getHeaders() {
        return info.getHeaders();
    }

    public boolean handleRequest(MessageContext context) {
        try {
            processor.processInput(new SAAJMessage(((SOAPMessageContext) context).getMessage()));
            return true;
        } catch (HeaderProcessingException e) {
            throw new JAXRPCException(e);
        }
    }

    public boolean handleResponse(MessageContext context) {
        try {
            processor.processOutput(new SAAJMessage(((SOAPMessageContext) context).getMessage()));
            return true;
        } catch (HeaderProcessingException e) {
            throw new JAXRPCException(e);
        }
    }

    public boolean handleFault(MessageContext context) {
        try {
            processor.processOutputFault(new SAAJMessage(((SOAPMessageContext) context).getMessage()));
            return true;
        } catch (HeaderProcessingException e) {
            throw new JAXRPCException(e);
        }
    }
}
