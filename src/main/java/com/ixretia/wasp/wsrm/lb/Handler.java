package com.ixretia.wasp.wsrm.lb;

import com.ixretia.wasp.wsrm.feb2005.Utils;
import com.ixretia.wasp.wsrm.feb2005.provider.ProviderImpl;
import com.ixretia.wasp.wsrm.feb2005.provider.fault.Fault;

import java.util.Iterator;
import java.util.Map;

import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.soap.Name;
import javax.xml.soap.Node;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.ixretia.logging.Category;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.handler.WaspGenericHandler;
import org.ixretia.wasp.rpc.handler.soap.WaspSOAPMessageContext;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.transaction.Template;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.Processing;
import org.ixretia.wasp.wsrm.feb2005.sequence.IInputSequence;
import org.ixretia.wasp.wsrm.feb2005.sequence.IOneWaySequence;
import org.ixretia.wasp.wsrm.feb2005.sequence.IOneWaySequenceRegistry;
import org.ixretia.wasp.wsrm.feb2005.sequence.IOutputSequence;
import org.ixretia.wasp.wsrm.sequence.SequenceException;
import org.ixretia.wasp.wsrm.store.PersistentStoreException;
import org.ixretia.wasp.wsrm.store.SequenceMetaData;

/**
 * Handler to be used in WSRM 1.0 environments where LB cookies interceptor
 * is deployed.
 * On server side it is registered before the WSRM handler, on client side
 * after it.
 *
 */
public class Handler extends WaspGenericHandler {
    
    private static Category log = Category.getCategory(Handler.class.getName());
    
    private final String waspInstanceName;
    
    public Handler() {
        final Map values = Wasp.getInitialArguments();
        // Stays null when the runtime supplies no initial arguments or no "wasp.instance.name"
        // entry; the ownership check below compares owners against this value.
        waspInstanceName = values == null ? null : (String)values.get("wasp.instance.name");
    }
    
    /**
     * Server-side processing also counts as client side when the caller set
     * "serverbookmark.async.callback.service" in the call context data.
     */
    private static boolean isClientSide() {
        // processing type 1 means client side
        if (Current.getProcessingType() == 1) {
            // client side
            return true;
        } else {
            // check values set by caller service client 
            if (Current.getCallContext().getContextData().get("serverbookmark.async.callback.service") != null) {
                return true;
            }
        }
        return false;
    }

    public boolean handleInput(MessageContext context) {
        return isClientSide() ? handleInputClient(context) : handleInputServer(context);
    }

    public boolean handleOutput(MessageContext context) {
        return isClientSide() ? handleOutputClient(context) : handleOutputServer(context);
    }
    
    /**
     * On client side, we store the current client cookie value, if any,
     * on the local sequence the input message refers to.
     * For this, we need to determine to which local sequence belong the
     * wire id of the sequence refered in the message.
     */
    private boolean handleInputClient(final MessageContext context) {
        SequenceId id = getSequenceId(context, false);
        if (id != null) {
            storeCookieValue(id);
        }
        return true;
    }
    
    /**
     * On client side, we restore the cookie value stored on the sequence
     * of the outgoing message into the client cookies.
     */
    private boolean handleOutputClient(final MessageContext context) {
        restoreCookieValue(context);
        return true;
    }
    
    private boolean handleOutputServer(final MessageContext context) {
        final WaspSOAPMessage soap = (WaspSOAPMessage)((WaspSOAPMessageContext)context).getMessage();
        final String action = soap.getSOAPAction();
        if (action != null) {
            if (action.equals("http://schemas.xmlsoap.org/ws/2005/02/rm/CreateSequenceResponse")) {
                // Only a CreateSequenceResponse puts this node's name in the call context; other
                // server replies keep whatever the input side stored.
                Current.getCallContext().getContextData().put("cookie.value.key", waspInstanceName);
            }
        }
        return true;
    }

    /**
     * On server side, we check whether the sequence of the message is owned
     * by this cluster node. If yes, processing is allowed.
     * Otherwise it is blocked.
     */
    private boolean handleInputServer(final MessageContext context) {
        final SequenceId id = getSequenceId(context, false);
        if (id == null) {
            log.debug("No sequenceId found, returning...");
            return true;
        }
        // look up which node owns the sequence
        String cid = getSequenceOwner(id);
        // The finally block runs on all three returns, so "cookie.value.key" is always set once the
        // owner lookup succeeded: to the foreign owner when blocking, otherwise to this node's
        // name.
        try {
            if (cid == null) {
                // unknown owner, this node takes it
                cid = waspInstanceName;
                return true;
            } else if (!cid.equals(waspInstanceName)) {
                // the message is not for this node
                // stop processing
                final WaspSOAPMessageContext _context = (WaspSOAPMessageContext)context;
                // Dropping the message, flagging it empty and returning false stops the chain
                // here, so the WSRM handler after this one never sees a sequence owned by another
                // node.
                _context.setMessage(null);
                _context.setProperty("SOAPMessage.empty", Boolean.TRUE);
                return false;
            }
            return true;
        } finally {
            // store it in call context
            Current.getCallContext().getContextData().put("cookie.value.key", cid);
        }
    }

    /**
     * Get the wire id and type of sequence from the message content.
     * Wire id is the one used inside message and not the one used
     * to store the sequence on the local node.
     */
    private SequenceId getSequenceId(final MessageContext context, final boolean reverse) {
        final WaspSOAPMessageContext _context = (WaspSOAPMessageContext) context;
        final WaspInternalSOAPMessage message = (WaspInternalSOAPMessage) _context.getMessage();

        // now determine the sequence wire id for this message
        SequenceId id = null;
        try {
            id = getSequenceId(message, reverse);
        } catch (SOAPException e) {
            // ignore it, if any problem, we just say nothing
            return null;
        }
        
        // Falls back to the fault's wire id and direction when no RM header carried a sequence id;
        // any SOAP error yields null.
        if (id == null) {
            try {
                ProviderImpl.MessageType t = ProviderImpl.getMessageType(message);
                // message type 2 is a fault
                if (t.getType() == 2) {
                    Fault fault = t.getFault();
                    id = new SequenceId(fault.getWireId(), fault.isOutput());
                }
            } catch (SOAPException e) {
                // ignore the exception, if any problem, we just say nothing
                return null;
            }
        }
        
        return id;
    }
    
    private static final SequenceId getSequenceId(final SOAPMessage _message, final boolean reverse) throws SOAPException {
        final SOAPEnvelope envelope = _message.getSOAPPart().getEnvelope();
        final SOAPHeader header = envelope.getHeader();
        if (header != null) {
            // The first RM header that yields an id wins; later headers are not read.
            final Iterator i = header.getChildElements();
            while (i.hasNext()) {
                final Node node = (Node) i.next();
                if (node instanceof SOAPElement) {
                    final SOAPElement headerElement = (SOAPElement) node;
                    final SequenceId id = getSequenceId(envelope, headerElement, reverse);
                    if (id != null) {
                        return id;
                    }
                }
            }
        }
        return null;
    }

    private static final SequenceId getSequenceId(final SOAPEnvelope envelope, final SOAPElement headerElement, final boolean reverse) throws SOAPException {
        final Name name = headerElement.getElementName();
        if (!name.getURI().equals("http://schemas.xmlsoap.org/ws/2005/02/rm")) {
            return null;
        }
        final String localName = name.getLocalName();
        if (localName.equals("Sequence") ||
                localName.equals("SequenceAcknowledgement") ||
                localName.equals("AckRequested")) {
            final String wireId = Utils.getSequenceId(envelope, headerElement);

            // we reverse input/output sequence type for SequenceAcknowledgement
            // because it refers to the sequence of the opposite direction
            final boolean isOutput = localName.equals("SequenceAcknowledgement") ? !reverse : reverse;
            return new SequenceId(wireId, isOutput);
        }
        return null;
    }

    
    /**
     * Returns null when no owner is recorded; a store failure is thrown as a JAXRPCException
     * so the server side does not treat the sequence as unowned.
     */
    private String getSequenceOwner(final SequenceId sequence_id) {
        String cid = null;
        try {
            if (sequence_id.isOutput()) {
                cid = Module.outputStore.findSequenceOwner(sequence_id.getWireId());
            } else {
                cid = Module.inputStore.findSequenceOwner(sequence_id.getWireId());
            }
            return cid;
        } catch (PersistentStoreException ex) {
            throw new JAXRPCException(ex);
        }
    }

    
    /**
     * Store the current client cookie value, if any, on the sequence
     * represented by the given sequence id.
     */
    private void storeCookieValue(final SequenceId sequence_id) {
        final String value = com.ixretia.wasp.lb_cookies_interceptor.Utils.getClientCookies();
        if (value == null) {
            return;
        }
        // The service client is used for processing type 1, and the service endpoint otherwise,
        // which covers the callback client case.
        final Object processing = Current.getProcessingType() == 1 ? (Object) Current
                .getServiceClientContext().getServiceClient() : (Object) Current.getServiceEndpointContext()
                .getServiceEndpoint();
        try {
            if (sequence_id.isOutput()) {
                // store the value in sequence
                Module.outputRegistry.invocationTemplate(null, new IOneWaySequenceRegistry.Worker() {
                    public Object work() throws SequenceException {
                        IOutputSequence sequence = Module.outputRegistry.loadSequenceFromWireId(sequence_id.getWireId(), (Processing) processing);
                        Template.registerNewResource(sequence);
                        SequenceMetaData data = sequence.getMetaData();
                        data.setCookieValue(value);
                        return null;
                    }
                }, null);
                
            } else {
                Module.inputRegistry.invocationTemplate(null, new IOneWaySequenceRegistry.Worker() {
                    public Object work() throws SequenceException {
                        IInputSequence sequence = Module.inputRegistry.loadSequenceFromWireId(sequence_id.getWireId(), (Processing) processing);
                        Template.registerNewResource(sequence);
                        SequenceMetaData data = sequence.getMetaData();
                        data.setCookieValue(value);
                        return null;
                    }
                }, null);
            }
        } catch (SequenceException e) {
            // no sequence
            log.error("Couldn't store the cookie value '" + value + "' on " + sequence_id);   
        }
    }


    
    /**
     * Retrieve the sequence represented by the given sequence id, retrieve
     * the value stored on the sequence, if any, and add it to the client
     * cookies.
     */
    private void restoreCookieValue(final MessageContext context) {
        // Here the sequence is looked up with getSequenceFromWireId, outside any invocation
        // template, and only read; a missing sequence or cookie leaves the client cookies
        // untouched.
        final SequenceId sequence_id = getSequenceId(context, true);
        if (sequence_id == null) {
            return;
        }

        IOneWaySequence sequence;
        try {
            if (sequence_id.isOutput()) {
                sequence = Module.outputRegistry.getSequenceFromWireId(sequence_id.getWireId());
            } else {
                sequence = Module.inputRegistry.getSequenceFromWireId(sequence_id.getWireId());
            }
        } catch (SequenceException e) {
            // no sequence, ignore...
            return;
        }

        if (sequence == null) {
            return;
        }
        
        final SequenceMetaData data = sequence.getMetaData();

        final String value = data.getCookieValue();
        if (value == null) {
            return;
        }
        
        com.ixretia.wasp.lb_cookies_interceptor.Utils.addClientCookies(value);
    }
}
