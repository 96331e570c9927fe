// Stand-in for the WS-RM (2005/02) engine's handler, plainly: on a served request carrying a wsrm:Sequence header
// it finds the input sequence of the header's Identifier in the sequence registry (005's ISequenceRegistry), or
// creates it there (getAndCreateSequence), and stores the message under its MessageNumber in the destination message store (027's
// DestinationMessageStore). It is the registry's Provider "wsrm" (the sequences it creates name it) and answers
// for the messages in the store. No acknowledgements, resends or ordering. Runs in the "DefaultServerHandlers" and
// "DefaultClientHandlers" chains of the HandlerRepository.
package com.ixretia.wasp.wsrm.feb2005;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import javax.xml.rpc.handler.HandlerInfo;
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

    private static final Category log = Category.getCategory(Handler.class.getName());

    public void init(HandlerInfo info) {
        super.init(info);
        ISequenceRegistry registry = registry();
        if (registry != null) registry.addProvider(PROVIDER_NAME, this);
    }

    private static ISequenceRegistry registry() {
        return (ISequenceRegistry) Context.getInstance(ISequenceRegistry.class.getName());
    }

    private static DestinationMessageStore store() {
        return (DestinationMessageStore) Context.getInstance(DestinationMessageStore.class.getName());
    }

    /** The wsrm:Sequence header of the message, or null. */
    static SOAPElement sequenceHeader(SOAPMessage message) throws Exception {
        SOAPHeader header = message.getSOAPPart().getEnvelope().getHeader();
        for (Iterator i = header == null ? null : header.getChildElements(); i != null && i.hasNext();) {
            Object n = i.next();
            if (n instanceof SOAPElement && Utils.NS.equals(((SOAPElement) n).getNamespaceURI())
                    && "Sequence".equals(((SOAPElement) n).getLocalName())) return (SOAPElement) n;
        }
        return null;
    }

    /** A served request of a sequence: the sequence is found or created, the message stored. */
    public boolean handleInput(MessageContext context) {
        if (Current.getProcessingType() != 2) return true;
        SOAPMessage message = ((SOAPMessageContext) context).getMessage();
        ISequenceRegistry registry = registry();
        DestinationMessageStore store = store();
        if (message == null || registry == null || store == null) return true;
        try {
            SOAPElement sequenceHeader = sequenceHeader(message);
            if (sequenceHeader == null) return true;
            SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
            String id = Utils.getSequenceId(envelope, sequenceHeader);
            long number = Long.parseLong(Utils.childText(sequenceHeader, "MessageNumber"));
            registry.getAndCreateSequence(id, Current.getServiceEndpointContext().getServiceEndpoint(), PROVIDER_NAME, false);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            message.writeTo(content);
            store.insert(id, number, new StoredMessage(content.toByteArray()), false, System.currentTimeMillis());
        } catch (Exception e) {
            log.error("Cannot keep the message of its WS-RM sequence", e);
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
