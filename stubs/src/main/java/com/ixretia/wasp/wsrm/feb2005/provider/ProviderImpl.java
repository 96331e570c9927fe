// Stand-in for the WS-RM (2005/02) engine's provider: tells what a message is to WS-RM: 0 none, 1 a message of a
// sequence (a Sequence header), 2 a sequence fault (a SequenceFault header; the faulted sequence is one that the
// receiver of the fault sends).
package com.ixretia.wasp.wsrm.feb2005.provider;

import com.ixretia.wasp.wsrm.feb2005.Utils;
import com.ixretia.wasp.wsrm.feb2005.provider.fault.Fault;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class ProviderImpl {

    public static class MessageType {
        private final int type;
        private final Fault fault;

        MessageType(int type, Fault fault) {
            this.type = type;
            this.fault = fault;
        }

        public int getType() {
            return type;
        }

        public Fault getFault() {
            return fault;
        }
    }

    public static MessageType getMessageType(SOAPMessage message) throws SOAPException {
        SOAPElement fault = Utils.header(message, "SequenceFault");
        if (fault != null) return new MessageType(2, new Fault(Utils.getSequenceId(message.getSOAPPart().getEnvelope(), fault), true));
        return new MessageType(Utils.header(message, "Sequence") != null ? 1 : 0, null);
    }
}
