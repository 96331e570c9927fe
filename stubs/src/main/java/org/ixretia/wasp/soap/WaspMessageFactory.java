// Stand-in for the engine's SOAP message factory: SAAJ's SOAP 1.1 factory making WaspSOAPMessages.
// Named in META-INF/services/javax.xml.soap.MessageFactory, so MessageFactory.newInstance() gives it.
package org.ixretia.wasp.soap;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import com.sun.xml.messaging.saaj.SOAPExceptionImpl;
import com.sun.xml.messaging.saaj.soap.ver1_1.SOAPMessageFactory1_1Impl;

public class WaspMessageFactory extends SOAPMessageFactory1_1Impl {
    private final String protocol;

    public WaspMessageFactory() {
        this("soap11");
    }

    /** The factory of the protocol "soap11" or "soap12"; the plain engine makes SOAP 1.1 messages only. */
    public WaspMessageFactory(String protocol) {
        this.protocol = protocol;
    }

    public SOAPMessage createMessage() throws SOAPException {
        checkProtocol();
        return new WaspInternalSOAPMessage();
    }

    /** The message that the source read. */
    public SOAPMessage createMessage(MessageSource source) throws SOAPException {
        checkProtocol();
        return ((MessageSourceFactory.Source) source).message;
    }

    private void checkProtocol() throws SOAPException {
        if (!"soap11".equals(protocol)) throw new SOAPException("The plain engine makes no " + protocol + " messages");
    }

    public SOAPMessage createMessage(MimeHeaders headers, InputStream in) throws IOException, SOAPExceptionImpl {
        try {
            return new WaspSOAPMessage(headers, in);
        } catch (SOAPExceptionImpl e) {
            throw e;
        } catch (SOAPException e) {
            throw new SOAPExceptionImpl(e);
        }
    }
}
