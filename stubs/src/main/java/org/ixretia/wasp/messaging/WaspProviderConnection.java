// Stand-in for the engine's JAXM provider connection: sends a SOAP message to a URL over SAAJ's
// SOAPConnection and returns the reply. There is no messaging provider behind it, so only call() works.
package org.ixretia.wasp.messaging;

import javax.xml.messaging.JAXMException;
import javax.xml.messaging.ProviderConnection;
import javax.xml.messaging.ProviderMetaData;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

public class WaspProviderConnection implements ProviderConnection {

    public SOAPMessage call(SOAPMessage message, String url) throws SOAPException {
        SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
        try {
            SOAPMessage reply = connection.call(message, url);
            if (reply != null && !(reply.getSOAPPart().getContent() instanceof DOMSource)) {
                // the reply's content becomes a DOM tree, as the provider's messages hold it
                DOMResult dom = new DOMResult();
                TransformerFactory.newInstance().newTransformer().transform(reply.getSOAPPart().getContent(), dom);
                reply.getSOAPPart().setContent(new DOMSource(dom.getNode()));
            }
            return reply;
        } catch (TransformerException e) {
            throw new SOAPException(e.toString(), e);
        } finally {
            connection.close();
        }
    }

    public ProviderMetaData getMetaData() throws JAXMException {
        throw new JAXMException("No messaging provider");
    }

    public void close() {
    }

    public MessageFactory createMessageFactory(String profile) throws JAXMException {
        try {
            return MessageFactory.newInstance();
        } catch (SOAPException e) {
            throw new JAXMException(e);
        }
    }

    public void send(SOAPMessage message) throws JAXMException {
        throw new JAXMException("No messaging provider: use call(message, url)");
    }
}
