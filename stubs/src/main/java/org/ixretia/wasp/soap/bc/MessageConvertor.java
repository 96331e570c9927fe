// Stand-in for the engine's convertor between its SAAJ messages and the XML-RPC messages of XML services.
package org.ixretia.wasp.soap.bc;

import javax.xml.soap.SOAPMessage;

import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.SAAJMessage;
import org.ixretia.wasp.soap.WaspSOAPMessage;

public class MessageConvertor {
    /** The XML-RPC view of the message (read in full already, so input and output are both open). */
    public static Message convertSOAPMessage(WaspSOAPMessage message, boolean input, boolean output) {
        return new SAAJMessage(message);
    }

    /** The SAAJ message that the XML-RPC message holds now. */
    public static SOAPMessage convertMessage(Message message) {
        return ((SAAJMessage) message).getSOAPMessage();
    }
}
