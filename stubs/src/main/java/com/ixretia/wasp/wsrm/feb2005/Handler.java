// Stand-in for the WS-RM (2005/02) engine's handler, plainly: on a served request carrying a wsrm:Sequence header
// it finds the input sequence of the header's Identifier in the sequence registry (ISequenceRegistry), or
// creates it there (getAndCreateSequence), and stores the message under its MessageNumber in the destination message store (the
// DestinationMessageStore); the reply acknowledges that message number (SequenceAcknowledgement). It is the
// registry's Provider "wsrm" (the sequences it creates name it) and answers for the messages in the store. No
// resends, ordering or acknowledgement requests. Runs in the "DefaultServerHandlers" and
// "DefaultClientHandlers" chains of the HandlerRepository.
package com.ixretia.wasp.wsrm.feb2005;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.garnetor.wasp.Context;
import org.ixretia.logging.Category;
import org.ixretia.wasp.handler.WaspGenericHandler;
import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.ISequenceRegistry;
import org.ixretia.wasp.sequence.Provider;
import org.ixretia.wasp.sequence.Sequence;
import org.ixretia.wasp.sequence.SequenceException;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.wsrm.store.DestinationMessageStore;

public class Handler extends WaspGenericHandler implements Provider {
    public static final String PROVIDER_NAME = "wsrm";

    /** Message context property: the sequence id and message number a reply acknowledges. */
    private static final String ACKNOWLEDGE = "wsrm.acknowledge";

    private static final Category log = Category.getCategory(Handler.class.getName());

    private static ISequenceRegistry registry() {
        return (ISequenceRegistry) Context.getInstance(ISequenceRegistry.class.getName());
    }

    private static DestinationMessageStore store() {
        return (DestinationMessageStore) Context.getInstance(DestinationMessageStore.class.getName());
    }

    /** A served request of a sequence: the sequence is found or created, the message stored. */
    public boolean handleInput(MessageContext context) {
        if (Current.getProcessingType() != 2) return true;
        SOAPMessage message = ((SOAPMessageContext) context).getMessage();
        ISequenceRegistry registry = registry();
        DestinationMessageStore store = store();
        if (message == null || registry == null || store == null) return true;
        try {
            SOAPElement sequenceHeader = Utils.header(message, "Sequence");
            if (sequenceHeader == null) return true;
            SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
            String id = Utils.getSequenceId(envelope, sequenceHeader);
            long number = Long.parseLong(Utils.childText(sequenceHeader, "MessageNumber"));
            // the registry's provider from the first message of a sequence on
            registry.addProvider(PROVIDER_NAME, this);
            registry.getAndCreateSequence(id, Current.getServiceEndpointContext().getServiceEndpoint(), PROVIDER_NAME, false);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            message.writeTo(content);
            context.setProperty(ACKNOWLEDGE, new Object[] {id, Long.valueOf(number)});
            store.insert(id, number, new StoredMessage(content.toByteArray()), false, System.currentTimeMillis());
        } catch (Exception e) {
            log.error("Cannot keep the message of its WS-RM sequence", e);
        }
        return true;
    }

    /** The reply to a stored message of a sequence acknowledges it: a SequenceAcknowledgement of its number. */
    public boolean handleOutput(MessageContext context) {
        Object[] acknowledge = (Object[]) context.getProperty(ACKNOWLEDGE);
        SOAPMessage message = ((SOAPMessageContext) context).getMessage();
        if (Current.getProcessingType() != 2 || acknowledge == null || message == null) return true;
        try {
            SOAPHeader header = message.getSOAPHeader() != null ? message.getSOAPHeader() : message.getSOAPPart().getEnvelope().addHeader();
            SOAPElement ack = header.addChildElement("SequenceAcknowledgement", "wsrm", Utils.NS);
            ack.addChildElement("Identifier", "wsrm", Utils.NS).addTextNode((String) acknowledge[0]);
            SOAPElement range = ack.addChildElement("AcknowledgementRange", "wsrm", Utils.NS);
            range.setAttribute("Lower", acknowledge[1].toString());
            range.setAttribute("Upper", acknowledge[1].toString());
            message.saveChanges();
        } catch (Exception e) {
            log.error("Cannot acknowledge the message of its WS-RM sequence", e);
        }
        return true;
    }

    // Provider

    public void onCreate(ISequence sequence) {
        log.debug("WS-RM sequence " + sequence.getID() + " created");
    }

    public void onBroken(String sequenceId, boolean output) {
        log.warn("WS-RM sequence " + sequenceId + " is broken");
    }

    public void blockSequence(ISequence sequence, boolean block) throws SequenceException {
        try {
            store().setBlocked(sequence.getID(), block);
        } catch (Exception e) {
            throw new SequenceException(e);
        }
    }

    public Sequence.MessageState getMessageState(ISequence sequence, long messageNumber) {
        try {
            return store().select(sequence.getID(), messageNumber, Handler.class.getClassLoader()) != null
                    ? Sequence.MessageState.PRESENT : Sequence.MessageState.NOT_PRESENT;
        } catch (Exception e) {
            return Sequence.MessageState.NOT_PRESENT;
        }
    }

    public void onMessageConfirmation(ISequence sequence, long messageNumber) throws SequenceException {
        try {
            store().setMarked(sequence.getID(), messageNumber);
        } catch (Exception e) {
            throw new SequenceException(e);
        }
    }
}
