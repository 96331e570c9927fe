// Stand-in for the engine's factory of message sources: reads a message (text/xml, application/soap+xml or
// multipart/related; a request without a body) from the transport's input message. newInstance gives the engine's
// factory (com.ixretia.wasp.soap.MessageSourceFactoryImpl), which hands the message to MessageSourceImpl.
package org.ixretia.wasp.soap;

import java.io.IOException;

import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPException;

import org.garnetor.transport.InputMessage;
import org.garnetor.xml.TokenizerException;

import com.garnetor.soap.RootNotEnvelopeException;
import com.garnetor.soap.UnsupportedMediaTypeException;
import com.garnetor.soap.VersionMismatchException;

public abstract class MessageSourceFactory {

    public static MessageSourceFactory newInstance() {
        return new com.ixretia.wasp.soap.MessageSourceFactoryImpl();
    }

    public abstract MessageSource getMessageSource(InputMessage input, SOAPMessageContext messageContext)
        throws IOException, SOAPException, TokenizerException, UnsupportedMediaTypeException, UnsupportedMessageTypeException,
        VersionMismatchException, RootNotEnvelopeException;
}
