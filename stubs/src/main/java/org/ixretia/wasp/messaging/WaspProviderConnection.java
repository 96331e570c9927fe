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

public class WaspProviderConnection implements ProviderConnection {

    public SOAPMessage call(SOAPMessage message, String url) throws SOAPException {
        SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
        try {
            return connection.call(message, url);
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
