// Stand-in for the engine's factory of message sources: a message of a media type of SOAP (text/xml,
// application/soap+xml, multipart/related or application/dime) or without a body (a GET) is read by a MessageSourceImpl
// of the factory's pool, and so is a server's HTML or plain-text answer read by a client; any other media type is
// refused (UnsupportedMediaTypeException).
package com.ixretia.wasp.soap;

import java.io.IOException;

import javax.xml.rpc.handler.soap.SOAPMessageContext;

import com.garnetor.soap.RootNotEnvelopeException;
import com.garnetor.soap.UnsupportedMediaTypeException;
import com.garnetor.soap.VersionMismatchException;
import com.garnetor.util.Pool;
import com.ixretia.wasp.webservice.CurrentImpl;

import org.garnetor.transport.InputMessage;
import org.garnetor.xml.TokenizerException;
import org.ixretia.wasp.soap.MessageSource;
import org.ixretia.wasp.soap.MessageSourceFactory;
import org.ixretia.wasp.soap.UnsupportedMessageTypeException;

public class MessageSourceFactoryImpl extends MessageSourceFactory {
    private static final Pool pool = new Pool();

    public MessageSource getMessageSource(InputMessage input, SOAPMessageContext messageContext)
        throws IOException, TokenizerException, UnsupportedMediaTypeException, UnsupportedMessageTypeException,
        VersionMismatchException, RootNotEnvelopeException {
        String contentType = input.getContentType() == null ? "" : input.getContentType().toLowerCase();
        // a server's HTML or plain-text answer to a client is for MessageSourceImpl to report with its status
        CurrentImpl.ThreadLocals threadLocals = messageContext == null ? null
            : (CurrentImpl.ThreadLocals) messageContext.getProperty("core.current.threadlocals");
        boolean serverText = threadLocals != null && threadLocals.processingType == 1
            && (contentType.startsWith("text/html") || contentType.startsWith("text/plain"));
        if (!contentType.isEmpty() && !contentType.startsWith("text/xml") && !contentType.startsWith("application/soap+xml")
            && input.getMultipartType() == null && !contentType.startsWith("application/dime") && !serverText) {
            throw new UnsupportedMediaTypeException("Unsupported content type " + contentType);
        }
        MessageSourceImpl source = (MessageSourceImpl) pool.get();
        if (source == null) source = new MessageSourceImpl();
        source.setPool(pool);
        try {
            source.init(input, messageContext);
        } catch (IOException | TokenizerException | RuntimeException | UnsupportedMessageTypeException | VersionMismatchException
            | RootNotEnvelopeException e) {
            source.release();
            throw e;
        }
        return source;
    }
}
