// Stand-in for the engine's adaptor interface of XML services (XMLService, JAXM listeners): the phases of one call.
package com.garnetor.wasp.server.adaptor;

import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.garnetor.transport.Connection;

import com.ixretia.wasp.webservice.CurrentImpl.ThreadLocals;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

public interface XMLAdaptor {
    void init(ThreadLocals context, ServiceEndpointImpl serviceEndpoint);

    void destroy();

    void startRequest(ThreadLocals context, SOAPMessageContext messageContext, ServiceEndpointImpl serviceEndpoint)
        throws XMLAdaptorException, XMLAdaptorStopException;

    /** True when the call has no reply message. */
    boolean dispatch(ThreadLocals context, SOAPMessageContext messageContext, ServiceEndpointImpl serviceEndpoint)
        throws XMLAdaptorException, XMLAdaptorStopException;

    void startReply(ThreadLocals context, SOAPMessageContext messageContext, ServiceEndpointImpl serviceEndpoint)
        throws XMLAdaptorException;

    void startFault(ThreadLocals context, SOAPMessageContext messageContext, ServiceEndpointImpl serviceEndpoint, Throwable fault);

    void endCall(ThreadLocals context, SOAPMessageContext messageContext, ServiceEndpointImpl serviceEndpoint,
        Connection connectionTransport, boolean silentOneWay);
}
