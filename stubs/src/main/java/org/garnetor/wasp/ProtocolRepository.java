// Stand-in for the engine's repository of XML protocols: the message factory of "soap11" or "soap12".
package org.garnetor.wasp;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;

import org.ixretia.wasp.soap.WaspMessageFactory;

public class ProtocolRepository {
    public MessageFactory createMessageFactory(String protocol) throws SOAPException {
        if (!"soap11".equals(protocol) && !"soap12".equals(protocol)) {
            throw new SOAPException("Unknown XML protocol " + protocol);
        }
        return new WaspMessageFactory(protocol);
    }
}
