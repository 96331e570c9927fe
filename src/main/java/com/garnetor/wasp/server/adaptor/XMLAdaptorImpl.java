/*
 * Adapts incoming transport requests to SOAP message handling on the server: it parses the request
 * stream into a SOAPMessage, runs the JAX-RPC server handler chain on the input, output and fault
 * paths, hands the message to a JAXM listener or an XMLService, and writes the reply back to the
 * connection. The public steps share state through SOAPMessageContext properties (handlers ID,
 * fault serialization ID, a postponed OnewayListener, a status code, a flag that disables the
 * fault chain) and through call-context maps ("wasp.xml.protocol", "wasp.transport.connection",
 * "policy.output"). startRequest must put the handlers ID into the context before startReply or
 * startFault can run the matching chains, and endCall sends whatever message the earlier steps
 * left in the context. Handler-chain results become exceptions: a STOP on input aborts the
 * request, and a FAULT raises XMLAdaptorException and may turn off the later fault chain.
 */
package com.garnetor.wasp.server.adaptor;

import com.garnetor.debug.Category;
import com.garnetor.soap.RootNotEnvelopeException;
import com.garnetor.soap.UnsupportedMediaTypeException;
import com.garnetor.soap.VersionMismatchException;
import com.garnetor.wasp.serialization.FaultSerializationHelper;
import com.garnetor.wasp.serialization.SerializationRepositoryImpl;
import com.garnetor.wasp.server.config.ServiceBindingConfig;
import com.ixretia.wasp.addressing.AddressingHeadersHelper;
import com.ixretia.wasp.mtom.MtomXopHelper;
import com.ixretia.wasp.rpc.handler.HandlerChainInvoker;
import com.ixretia.wasp.rpc.handler.HandlerChainInvoker.State;
import com.ixretia.wasp.soap.util.SAAJUtils;
import com.ixretia.wasp.webservice.CurrentImpl.ThreadLocals;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import com.ixretia.wasp.webservice.ServiceInstanceImpl;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.messaging.OnewayListener;
import javax.xml.messaging.ReqRespListener;
import javax.xml.namespace.QName;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.rpc.soap.SOAPFaultException;
import javax.xml.soap.Detail;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.URI;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.ProtocolRepository;
import org.garnetor.wasp.server.WSRegistry;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xmlrpc.Fault;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MessagePart;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.MultipleHeadersException;
import org.ixretia.wasp.IWasp;
import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.policy.IPolicyManager;
import org.ixretia.wasp.soap.MessageSource;
import org.ixretia.wasp.soap.MessageSourceFactory;
import org.ixretia.wasp.soap.UnsupportedMessageTypeException;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.soap.WaspMessageFactory;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.soap.bc.MessageConvertor;
import org.ixretia.wasp.webservice.XMLService;

/**
 * Fields are written only during construction; everything specific to one call lives in the
 * ThreadLocals contexts and the SOAPMessageContext passed to each method.
 */
public class XMLAdaptorImpl implements XMLAdaptor {

    /**
     * Message-context key under which setupMessageContext stores the endpoint's handler-chain ID;
     * startReply and startFaultInternal read it back to run the output and fault chains on the
     * same chain.
     */
    private static final String HANDLERS_ID = "xmlAdaptor.handlersID";
    /**
     * Key for a OnewayListener found by dispatch; startReply invokes the listener stored here
     * instead of running the output handler chain.
     */
    private static final String ONEWAY_LISTENER = "xmlAdaptor.onewayListener";
    /**
     * Key for a Boolean that, when FALSE, makes startFaultInternal skip the fault handler chain;
     * an absent value means the chain runs. checkForNonOkStatusCodes writes FALSE after a handler
     * fault.
     */
    private static final String PROCESS_FAULT_CHAIN = "xmlAdaptor.processFaultChain";

    /**
     * Values left under "xmlAdaptor.statusCode" when request initialization fails: 500 for a root
     * that is not an Envelope, 400 for bad or unknown messages, 415 for an unsupported media type.
     */
    private static final Integer HTTP_INTERNAL_ERROR_INTEGER = new Integer(HttpURLConnection.HTTP_INTERNAL_ERROR);
    private static final Integer HTTP_BAD_MESSAGE_INTEGER = new Integer(HttpURLConnection.HTTP_BAD_REQUEST);
    private static final Integer HTTP_UNSUPPORTED_MEDIA_TYPE_INTEGER = new Integer(HttpURLConnection.HTTP_UNSUPPORTED_TYPE);

    private static final Category dbg = Category.getCategory(XMLAdaptorImpl.class.getName());

    private ProtocolRepository protocolRepository;

    private MessageSourceFactory messageSourceFactory;

    private IWasp iwasp;

    private SerializationRepositoryImpl sRepo;

    /**
     * Maps the protocol names "soap11" and "soap12" to message factories built once in the
     * constructor; any other protocol name looks up null here.
     */
    private Map protocolMap;

    /**
     * Server handler-chain runner shared by the input, output and fault paths, including the two
     * fault strategies below.
     */
    private HandlerChainInvoker serverChainInvoker;

/**
 * Resolved when the instance is created; setupResponsePolicy uses it to find the effective policy
 * of a non-anonymous reply destination.
 */
private IPolicyManager policyManager =  (org.ixretia.wasp.policy.IPolicyManager)
            org.garnetor.wasp.Context.getInstance("org.ixretia.wasp.policy.PolicyManager");


    /**
     * Resolves the shared services from Context and prebuilds both SOAP message factories; a
     * SOAPException from either factory aborts construction with RuntimeWrappedException, so no
     * adaptor is created with only part of the protocol map.
     */
    public XMLAdaptorImpl() {

        protocolRepository = (ProtocolRepository) Context.getInstance("org.garnetor.wasp.ProtocolRepository");
        sRepo = (SerializationRepositoryImpl) Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
        iwasp = (IWasp) Context.getInstance("org.ixretia.wasp.Wasp");
        messageSourceFactory = MessageSourceFactory.newInstance();
        try {
            // Create map protocol - message factory
            protocolMap = new HashMap(13);
            WaspMessageFactory messageFactory = (WaspMessageFactory) protocolRepository.createMessageFactory(
                "soap11"
            );
            protocolMap.put("soap11", messageFactory);
            messageFactory = (WaspMessageFactory) protocolRepository.createMessageFactory(
                "soap12"
            );
            protocolMap.put("soap12", messageFactory);
        } catch (SOAPException ex) {
            throw new RuntimeWrappedException("Unable to initialize XMLAdaptor", ex);
        }

        serverChainInvoker = HandlerChainInvoker.getServerChainInvoker();

    }


    /**
     * Publishes per-endpoint settings into the service endpoint context: the message factory for
     * the binding's protocol and a cloned fault serialization ID. setupMessageContext reads that
     * ID back for each call; for a protocol other than soap11 or soap12 the stored factory is
     * null.
     */
    public void init(ThreadLocals context, ServiceEndpointImpl serviceEndpoint) {

        ServiceBindingConfig serviceBindingConfig = serviceEndpoint.getServiceBindingConfig();

        dbg.debug("Initializing adaptor for service binding " + serviceBindingConfig.getName());

        // Values written to this map are what setupMessageContext reads for every call on this
        // endpoint.
        Map serviceEndpointProperties = context.serviceEndpointContext.getContextData();

        String protocol = serviceBindingConfig.getProtocol();

        serviceEndpointProperties.put(
            "com.garnetor.wasp.server.WSServiceConfigurationImpl.protocolHandlerInstance",
            (WaspMessageFactory) protocolMap.get(protocol)
        );
        // The ID stored is a clone produced by the serialization repository, not the configured
        // value itself.
        serviceEndpointProperties.put(
            "com.garnetor.wasp.server.WSServiceConfigurationImpl.faultSerializationID",
            sRepo.cloneFaultSerializationID(serviceBindingConfig.getFaultSerialization())
        );

        dbg.debug("Initializing adaptor for service binding " + serviceBindingConfig.getName());

    }


    public void destroy() {
        dbg.debug("destroy()");
    }


    /**
     * Resumes input processing at handler position fromHandler: it copies the IDs into the context
     * but reads nothing from the connection, so the handlers see whatever message the context
     * already holds. The end position -1 is passed to processInput unchanged, and throwables other
     * than XMLAdaptorException are not wrapped here.
     */
    public void startRequest(
        ThreadLocals context,
        SOAPMessageContext messageContext,
        ServiceEndpointImpl serviceEndpoint,
        int fromHandler) throws XMLAdaptorException, XMLAdaptorStopException {

        String handlersID = setupMessageContext(
            context,
            serviceEndpoint,
            messageContext
        );

        dbg.debug("Invoking JAX-RPC handlers - input");
        State state = serverChainInvoker.processInput(
            messageContext,
            handlersID,
            fromHandler,
            -1
        );

        checkForNonOkStatusCodesRequest(state, messageContext);
    }


    /**
     * Full request entry: logs the connection, copies handler and fault serialization IDs into the
     * message context, exposes the transport connection in the call context, parses the input into
     * a SOAPMessage, then runs the whole input handler chain. Other throwables are logged and
     * wrapped in XMLAdaptorException.
     */
    public void startRequest(
        ThreadLocals context,
        SOAPMessageContext messageContext,
        ServiceEndpointImpl serviceEndpoint) throws XMLAdaptorException, XMLAdaptorStopException {

        try {
            dbg.debug("startRequest()");
            showConnection(messageContext);

            String handlersID = setupMessageContext(
                context,
                serviceEndpoint,
                messageContext
            );

            Map callContextProperties = context.callContext.getContextData();

            Connection connection = setTransportConnectionIntoContext(
                messageContext,
                callContextProperties
            );
            // The input chain runs only after this step has set the parsed message on the context;
            // if parsing fails, the exception leaves before any handler is invoked.
            initializeRequestMessage(
                connection,
                messageContext,
                serviceEndpoint,
                callContextProperties
            );

            dbg.debug("Invoking JAX-RPC handlers - input");
            State state = serverChainInvoker.processInput(
                messageContext,
                handlersID
            );

            checkForNonOkStatusCodesRequest(state, messageContext);

        } catch (XMLAdaptorException ex) {
            throw ex;
        } catch (Throwable th) {
            dbg.warn("Unexpected exception during startRequest():", th);
            throw new XMLAdaptorException(th);
        }
    }


    /**
     * Copies the connection that the transport left under "xmlAdaptor.connection" into the call
     * context as "wasp.transport.connection" and returns it for message initialization; a missing
     * connection is passed on as null.
     */
    private Connection setTransportConnectionIntoContext(
        SOAPMessageContext messageContext,
        Map callContextProperties) {

        Connection connection = (Connection) messageContext.getProperty(
            "xmlAdaptor.connection"
        );

        callContextProperties.put(
            "wasp.transport.connection",
            connection
        );
        return connection;
    }


    /**
     * Detects the XML protocol of the incoming stream, rejects protocols the endpoint does not
     * list, records the accepted protocol as "wasp.xml.protocol" and builds the SOAPMessage with
     * the matching prebuilt factory. Each failure is turned into an "xmlAdaptor.statusCode" value
     * before being wrapped in XMLAdaptorException, and a version mismatch records a protocol that
     * prepareWaspSOAPMessage later uses to build a fault message.
     */
    private void initializeRequestMessage(
        Connection connection,
        SOAPMessageContext messageContext,
        ServiceEndpointImpl serviceEndpoint,
        Map callContextProperties) throws XMLAdaptorException {

        dbg.debug("Initializing message ...");
        String protocol = null;
        InputMessage input = null;
        try {
            input = connection.getInputMessage();
            MessageSource factory = messageSourceFactory.getMessageSource(
                input, messageContext);
            protocol = factory.getXMLProtocol();

            // check whether we accept this protocol
            if (!serviceEndpoint.getSupportedProtocols().contains(protocol)) {
                // Thrown with protocol already set, so the handler below keeps the detected
                // protocol instead of picking a fallback.
                throw new VersionMismatchException();
            }
            callContextProperties.put(
                "wasp.xml.protocol", protocol);

            dbg.debug("   protocol:" + protocol);
            WaspMessageFactory protocolHandler =
                (WaspMessageFactory) protocolMap.get(protocol);
            SOAPMessage message = protocolHandler.createMessage(factory);
            messageContext.setMessage(message);
            dbg.debug("Initializing message ... OK");
            return;

        } catch (VersionMismatchException e) {
            // protocol is still null when detection threw or returned null; the endpoint's first
            // supported protocol in iteration order is then used, or the runtime default when the
            // endpoint lists none. Example: an endpoint supporting only soap12 that receives an
            // unrecognised envelope records soap12.
            if (protocol == null) {
                // try to find any protocol
                Iterator iterator = serviceEndpoint.getSupportedProtocols().iterator();

                if (iterator.hasNext()) {
                    protocol = (String) iterator.next();
                }

                // fallback - use default protocol
                if (protocol == null) {
                    protocol = getDefaultXMLProtocol();
                }

            }
            callContextProperties.put(
                "wasp.xml.protocol", protocol);

            dbg.debug("Version Mismatch!", e);
            // A version mismatch sets no status code, unlike the other failures below.
            throw new XMLAdaptorException(e);

        } catch (UnsupportedMediaTypeException e) {
            // Unsupported media type is reported as 415.
            messageContext.setProperty(
                "xmlAdaptor.statusCode",
                HTTP_UNSUPPORTED_MEDIA_TYPE_INTEGER
            );
            dbg.warn(e);
            throw new XMLAdaptorException(e);
        } catch (UnsupportedMessageTypeException e) {
            // A recognised stream with an unsupported message type is reported as 400, without a
            // warning log.
            messageContext.setProperty(
                "xmlAdaptor.statusCode",
                HTTP_BAD_MESSAGE_INTEGER
            );
            throw new XMLAdaptorException(e);
        } catch (RootNotEnvelopeException e) {
            // A document whose root element is not an Envelope is reported as 500 rather than 400.
            messageContext.setProperty(
                "xmlAdaptor.statusCode",
                HTTP_INTERNAL_ERROR_INTEGER
            );
            dbg.warn(e);
            throw new XMLAdaptorException(e);
        } catch (Throwable th) {
            // Any other failure while reading or building the message is reported as 400.
            messageContext.setProperty(
                "xmlAdaptor.statusCode",
                HTTP_BAD_MESSAGE_INTEGER
            );
            dbg.warn("Error during initialization of SOAPMessage", th);
            throw new XMLAdaptorException(th);
        }
    }


    /**
     * Copies per-endpoint data into the per-call message context: the handlers ID under
     * HANDLERS_ID and the fault serialization ID that init stored in the endpoint context. Returns
     * the handlers ID so the caller can start the input chain without reading it back; if init has
     * not run for the endpoint, the fault serialization ID is null.
     */
    private String setupMessageContext(
        ThreadLocals context,
        ServiceEndpointImpl serviceEndpoint,
        SOAPMessageContext messageContext) {

            Map endpointContextData = context.serviceEndpointContext.getContextData();

            String handlersID = serviceEndpoint.getHandlersID();

            messageContext.setProperty(
                HANDLERS_ID,
                handlersID
            );

            messageContext.setProperty(
                "xmlAdaptor.faultSerializationID",
                (String) endpointContextData.get("com.garnetor.wasp.server.WSServiceConfigurationImpl.faultSerializationID")
            );
            return handlersID;

        }


    /**
     * Input-side check: a STOP status aborts the request with XMLAdaptorStopException.
     */
    private void checkForNonOkStatusCodesRequest(
        State state,
        SOAPMessageContext messageContext) throws XMLAdaptorException {
            checkForNonOkStatusCodes(state, messageContext, false);
        }


    /**
     * Output-side check: a STOP status is only logged and the reply continues.
     */
    private void checkForNonOkStatusCodesReply(
        State state,
        SOAPMessageContext messageContext) throws XMLAdaptorException {
            checkForNonOkStatusCodes(state, messageContext, true);
        }


    /**
     * Maps a handler-chain State onto control flow. Code 1 continues, 2 stops input processing but
     * is ignored on output, 3 throws XMLAdaptorException carrying the handler's exception, and any
     * other value raises IllegalArgumentException. On code 3 the fault chain is disabled unless
     * the failure happened on input and is a SOAPFaultException; for example an input handler
     * throwing SOAPFaultException still lets fault handlers run later, while a RuntimeException
     * from the same handler does not.
     */
    private void checkForNonOkStatusCodes(
        State state,
        SOAPMessageContext messageContext,
        boolean reply) throws XMLAdaptorException {

        switch(state.statusCode) {
            case 1 :
                dbg.debug("   status OK");
            break;

            case 2 :
                dbg.debug("   status STOP");
                if (!reply) throw new XMLAdaptorStopException();
            break;

            case 3 :
                dbg.debug("   status FAULT", state.thrownException);
                dbg.warn(
                    "Error during processing of handlers " +
                    "(process" + (reply ? "Output" : "Input") +  ")",
                    state.thrownException
                );
                if (reply || !(state.thrownException instanceof SOAPFaultException))
                    messageContext.setProperty(PROCESS_FAULT_CHAIN,Boolean.FALSE);
                throw new XMLAdaptorException(state.thrownException);

            default :
                throw new IllegalArgumentException(
                    "Internal error: Unknown status code value" + state.statusCode
                );
    }
}


    /**
     * Runs only positions from to to of the output chain, or the same range of the fault chain
     * when the reply already contains a fault. The output policy is resolved from the addressing
     * headers first, a null message means no reply and returns without running handlers, and
     * unexpected throwables are logged at debug level and wrapped.
     */
    public void startReply(
        ThreadLocals context,
        SOAPMessageContext messageContext,
        ServiceEndpointImpl serviceEndpoint,
        int from,
        int to) throws XMLAdaptorException {

            try {
                Map callContextData = context.callContext.getContextData();
                setupResponsePolicy(callContextData, false);
                // prepareReply creates the outgoing message as a WaspInternalSOAPMessage; any
                // other message type fails this cast and ends up wrapped as XMLAdaptorException.
                WaspInternalSOAPMessage message = (WaspInternalSOAPMessage) messageContext.getMessage();
                if (message == null) return;

                if (message.hasFault()) {
                    // Called with the call context before the fault path, whose
                    // setupResponsePolicy then reads "addressing.output" again with the fault flag
                    // set.
                    AddressingHeadersHelper.createAndSetupFaultOMIHfromIMIH(callContextData);
                    // A null fault makes startFaultInternal leave the message as it is and only
                    // run the fault handlers.
                    startFault(context, messageContext, serviceEndpoint, null, from, to);
                } else {
                    dbg.debug("Invoking JAX-RPC handlers - output");
                    String handlersID = (String) messageContext.getProperty(HANDLERS_ID);
                    State state = serverChainInvoker.processOutput(
                        messageContext,
                        handlersID,
                        from,
                        to
                    );
                    // Check the state for OK values
                    checkForNonOkStatusCodesReply(state, messageContext);
                }

            } catch (XMLAdaptorException ex) {
                throw ex;
            } catch (Throwable th) {
                dbg.debug("Unexpected exception during startReply():", th);
                throw new XMLAdaptorException(th);
            }
        }



    /**
     * Final server step before the response is written. If dispatch postponed a OnewayListener it
     * is invoked now, with no policy lookup and no output handlers; otherwise this behaves like
     * the ranged overload over the whole output or fault chain.
     */
    public void startReply(
        ThreadLocals context,
        SOAPMessageContext messageContext,
        ServiceEndpointImpl serviceEndpoint) throws XMLAdaptorException {

            try {
                dbg.debug(
                    "startReply(" +
                    messageContext.getProperty("xmlAdaptor.operation") +
                    "," +
                    messageContext.getProperty("xmlAdaptor.inputQName") +
                    ")"
                );
                showConnection(messageContext);

                // Set only by dispatch; xmlDispatch runs OnewayListeners at once and leaves this
                // property unset.
                OnewayListener jaxmListener = (OnewayListener) messageContext.getProperty(ONEWAY_LISTENER);
                if (jaxmListener != null) {
                    runJaxmOneWayListenerOnMessage(jaxmListener, messageContext, context);
                }
                else {
                    Map callContextData = context.callContext.getContextData();
                    setupResponsePolicy(callContextData, false);
                    WaspInternalSOAPMessage message = (WaspInternalSOAPMessage) messageContext.getMessage();
                    if (message == null) return;

                    if (message.hasFault()) {
                        AddressingHeadersHelper.createAndSetupFaultOMIHfromIMIH(callContextData);
                        startFault(context, messageContext, serviceEndpoint, null);
                    } else {
                        dbg.debug("Invoking JAX-RPC handlers - output");
                        String handlersID = (String) messageContext.getProperty(HANDLERS_ID);
                        State state = serverChainInvoker.processOutput(
                            messageContext,
                            handlersID
                        );
                        // Check the state for OK values
                        checkForNonOkStatusCodesReply(state, messageContext);
                    }
                }
            } catch (XMLAdaptorException ex) {
                throw ex;
            } catch (Throwable th) {
                dbg.warn("Unexpected exception during startReply():", th);
                throw new XMLAdaptorException(th);
            }
        }


    /**
     * Runs the whole fault chain after writing the fault into the message.
     */
    public void startFault(
        ThreadLocals context,
        SOAPMessageContext messageContext,
        ServiceEndpointImpl serviceEndpoint,
        Throwable fault) {

        startFaultInternal(context, messageContext, serviceEndpoint, fault, new FullChainInvoker());
    }


    /**
     * Runs only positions from to to of the fault chain; the ranged startReply calls this with its
     * own range.
     */
    public void startFault(
        ThreadLocals context,
        SOAPMessageContext messageContext,
        ServiceEndpointImpl serviceEndpoint,
        Throwable fault,
        int from,
        int to) {

        startFaultInternal(context, messageContext, serviceEndpoint, fault, new PartOfChainInvoker(from, to));
    }


    /**
     * Builds or completes a fault reply and runs the fault handlers through the supplied strategy.
     * The policy for the fault destination is resolved first, then a message is obtained, creating
     * one if the context has none. A non-null fault is written into it: a SOAPFaultException is
     * copied field by field, and any other throwable goes through fault serialization with the
     * call's fault serialization ID. Every failure is logged and rethrown as
     * RuntimeWrappedException, which is unchecked since the method declares no exceptions.
     */
    private void startFaultInternal(
            ThreadLocals context,
            SOAPMessageContext messageContext,
            ServiceEndpointImpl serviceEndpoint,
            Throwable fault,
            ServerFaultChainInvoker invoker) {

        try {
            dbg.debug(
                "startFault(" +
                    messageContext.getProperty("xmlAdaptor.operation") +
                    "," +
                    messageContext.getProperty("xmlAdaptor.inputQName") +
                    ")"
            );
            showConnection(messageContext);

            Map callContextData = context.callContext.getContextData();
            setupResponsePolicy(callContextData, true);

            // prepare the SOAPMessage
            WaspSOAPMessage message = prepareWaspSOAPMessage(messageContext, callContextData, serviceEndpoint);
            // With a null fault, as passed by startReply, the message is left untouched.
            if (fault != null) {
                // unpack from InvocationTargetException
                fault = unpackFromInvocationTargetException(fault);
                // convert the exception into the message
                if (fault instanceof SOAPFaultException) {
                    fillSoapFaultIntoMessage(message, messageContext, fault);
                } else {
                    generateSoapFaultAndFillIntoMessage(
                        message,
                        messageContext,
                        (String) messageContext.getProperty("xmlAdaptor.faultSerializationID"),
                        fault
                    );
                }
            }

            // Fault handlers see the message that the conversion above stored in messageContext,
            // which may be a different object from message.
            if (shouldProcessFaultChain(messageContext)) {
                dbg.debug("Invoking JAX-RPC handlers - fault");
                State state = invoker.processFaultChain(
                        messageContext,
                        (String) messageContext.getProperty(HANDLERS_ID)
                );

                evaluateProcessFaultChainStatus(state);
            }

        } catch (IOException th) {
            dbg.warn("Unexpected I/O error during startFault():", th);
            throw new RuntimeWrappedException(th);

        } catch (Throwable th) {
            dbg.warn("Unexpected error during startFault():", th);
            throw new RuntimeWrappedException(th);
        }
    }


    /**
     * Replaces the context's message with a fresh one from the same factory and copies the
     * SOAPFaultException into it, unless the current body already holds a fault, in which case
     * nothing changes. The old message is released before the new one is stored, so it must not be
     * used afterwards.
     */
    private void fillSoapFaultIntoMessage(
        WaspSOAPMessage message,
        SOAPMessageContext messageContext,
        Throwable fault) throws SOAPException {

        //check whether the fault is already generated
        if (!faultAlreadyGenerated(message)) {
            // get new message of the same protocol
            WaspSOAPMessage newMessage = (WaspSOAPMessage) message.getMessageFactory().createMessage();

            message.release();

            messageContext.setMessage(newMessage);

            // Now copy all data from the thrown exception,
            // Note: No other properties setup in the handlers will be forced to the newly
            // generated message! E.g. WS-Security soap:Header(s)
            convertSoapFaultExceptionIntoMessage(fault, newMessage);
        }
    }


    /**
     * Returns false for a null message or a missing body, so callers treat both as not yet
     * faulted.
     */
    private boolean faultAlreadyGenerated(WaspSOAPMessage message) throws SOAPException {
        if (message == null) return false;
        SOAPBody body = message.getSOAPPart().getEnvelope().getBody();
        if (body == null) return false;
        return body.hasFault();
    }


    /**
     * Returns the context's message or, when there is none, a new empty one. Its protocol comes
     * from "wasp.xml.protocol" in the call context, else the endpoint's first supported protocol,
     * else getDefaultXMLProtocol. The created message is not stored here; the conversion steps in
     * startFaultInternal store their own result.
     */
    private WaspSOAPMessage prepareWaspSOAPMessage(
        SOAPMessageContext messageContext,
        Map callContextData,
        ServiceEndpointImpl serviceEndpoint) throws SOAPException {

        WaspSOAPMessage msg = (WaspSOAPMessage) messageContext.getMessage();
        // Check if there is a SOAPMessage set in the MessageContext
        if (msg == null) {
            dbg.warn("There is no message in the MessageContext!");
            String protocol = (String) callContextData.get("wasp.xml.protocol");
            if (protocol == null) {
                // fallback
                dbg.warn("There is no XML protocol in CallContext");

                Iterator iterator = serviceEndpoint.getSupportedProtocols().iterator();
                if (iterator.hasNext()) {
                    protocol = (String)iterator.next();
                }
                if (protocol == null) {
                    // no supported protocol configured - use the default one
                    protocol = getDefaultXMLProtocol();
                }
            }
            // Unlike request parsing, the factory comes from protocolRepository rather than from
            // the prebuilt protocolMap.
            WaspMessageFactory factory = (WaspMessageFactory) protocolRepository.createMessageFactory(protocol);
            msg = (WaspSOAPMessage) factory.createMessage();
        }
        return msg;
    }


    /**
     *   Returns the target of an InvocationTargetException if it is a SOAPFaultException,
     *   otherwise the given throwable
     */
    private Throwable unpackFromInvocationTargetException(Throwable fault) {
        // Other InvocationTargetException targets stay wrapped and reach fault serialization as
        // the InvocationTargetException itself.
        if (fault instanceof InvocationTargetException) {
            Throwable target = ((InvocationTargetException)fault).getTargetException();
            if (target instanceof SOAPFaultException) {
                return target;
            }
        }
        return fault;
    }


    /**
     * Copies code, string, actor and detail of a SOAPFaultException into a new Fault element of
     * the message body, filling the mandatory parts when the exception lacks them. Only a
     * SOAPFaultException may be passed, as the cast below requires it. When the call context marks
     * MTOM as active, the message is switched to multipart/related first.
     */
    private void convertSoapFaultExceptionIntoMessage(Throwable fault, WaspSOAPMessage message) throws SOAPException {
        Boolean doMtom = (Boolean) MtomXopHelper.getObjectFromCallContext("MtomXopHelper.doing.mtom");
        if (doMtom != null && doMtom.booleanValue())
            message.setAttachmentType("multipart/related");

        // Prepare fault
        SOAPFaultException sfaEe = (SOAPFaultException) fault;

        SOAPFault fault12 = message.getSOAPPart().getEnvelope().getBody().addFault();
        // When qNameToString yields null, a default code is built from the Fault element's own
        // prefix: Server for the SOAP 1.1 envelope namespace, Receiver otherwise. Example: a SOAP
        // 1.1 fault whose element prefix is env gets env:Server.
        String faultcode = SAAJUtils.qNameToString(fault12, sfaEe.getFaultCode());
        if (faultcode == null) {
            // There are conditions (namespace) where namespace does not match
            // Use mandatory faultcode element
            Name nnnnn = fault12.getElementName();
            String preffix = nnnnn.getPrefix();
            if ("http://schemas.xmlsoap.org/soap/envelope/".equals(nnnnn.getURI())) {
                faultcode =  preffix + ":Server";
            } else {
                faultcode =  preffix + ":Receiver";
            }
            dbg.warn("There is no SOAP faultcode set in the thrown SOAPFaultException! (setting '" + faultcode + "')", sfaEe);
        }
        fault12.setFaultCode(faultcode);
        // faultstring is mandatory
        String faultString = sfaEe.getFaultString();
        // A fixed explanatory text fills the mandatory faultstring so the fault still has one.
        if (faultString == null) {
            faultString = "SOAPFault exception was thrown but no fault string was specified (faultstring string is mandatory element)!";
            dbg.warn(faultString, sfaEe);
        }
        fault12.setFaultString(faultString);
        // Set actor if present
        String faultActor = sfaEe.getFaultActor();
        if (faultActor != null) fault12.setFaultActor(faultActor);
        // Add detail if presents
        Detail detail = sfaEe.getDetail();
        // The exception's Detail is appended as a child of the new fault element; with no detail
        // the fault carries none.
        if (detail != null) {
            fault12.addChildElement(detail);
        }
    }


    /**
     * Handles faults that are not SOAPFaultException. The current SOAP message is converted to the
     * internal Message form, initialised as a fault, pre-filled with any fault code and string
     * that handlers left in the context, then filled from the throwable by
     * FaultSerializationHelper under the given serialization ID. The context values are set before
     * serializeFault runs. The result is converted back and stored in the context, and
     * "xmlAdaptor.faultGenerated" is set to TRUE.
     */
    private void generateSoapFaultAndFillIntoMessage(WaspSOAPMessage message, SOAPMessageContext messageContext, String faultSerializationID, Throwable fault) throws IOException {
        // The two false flags contrast with runXmlServiceProcess, which passes true, true; their
        // meaning belongs to MessageConvertor.
        Message wrongMsg = MessageConvertor.convertSOAPMessage(message, false, false);
        wrongMsg.initFault(true);
        Fault soapFault = wrongMsg.createFault();

        // Set properties setted from outside, like some web service handlers
        QName faultCode = (QName) messageContext.getProperty("xmlAdaptor.faultCode");
        if (faultCode != null) soapFault.setFaultCode(faultCode);
        String faultString = (String) messageContext.getProperty("xmlAdaptor.faultString");
        if (faultString != null) soapFault.setFaultString(faultString);

        FaultSerializationHelper.serializeFault(faultSerializationID, fault, soapFault);

        // Signal fault has been generated
        messageContext.setProperty("xmlAdaptor.faultGenerated", Boolean.TRUE);
        // Store generated fault into the message
        messageContext.setMessage(MessageConvertor.convertMessage(wrongMsg));
    }


    /**
     * A missing property means run the chain; only an explicit FALSE suppresses it.
     */
    private boolean shouldProcessFaultChain(SOAPMessageContext messageContext) {
        Boolean val = (Boolean) messageContext.getProperty(PROCESS_FAULT_CHAIN);
        return val == null || val.booleanValue();
    }


    /**
     * Unlike the request and reply checks, STOP is only logged and codes outside 1 to 3 are
     * ignored. A FAULT becomes RuntimeWrappedException, which the catch-all in startFaultInternal
     * logs and wraps once more.
     */
    private void evaluateProcessFaultChainStatus(State state) {
        switch(state.statusCode) {
            case 1 :
                dbg.debug("   status OK");
            break;
            case 2 :
                dbg.debug("   status STOP");
            break;
            case 3 :
                dbg.debug("   status FAULT", state.thrownException);
                dbg.warn("Error during processing of handlers (processFault)", state.thrownException);
                throw new RuntimeWrappedException(state.thrownException);
        }
    }


    /**
     * Dispatches only to JAXM listeners and, unlike dispatch, runs a OnewayListener at once.
     * Returns the ReqRespListener result, or true after a OnewayListener; any other service type
     * is rejected with XMLAdaptorException, and listener failures come out of the helpers as
     * XMLServiceException.
     */
    public boolean xmlDispatch(
        ThreadLocals context,
        SOAPMessageContext messageContext,
        ServiceEndpointImpl serviceEndpoint) throws XMLAdaptorException, XMLAdaptorStopException {

        Object jaxmServiceListener = findServiceInstance(context);

        if (jaxmServiceListener instanceof ReqRespListener) {
            return runJaxmReqRespListerOnMessage((ReqRespListener)jaxmServiceListener, messageContext, context);
        }
        if (jaxmServiceListener instanceof OnewayListener) {
            runJaxmOneWayListenerOnMessage((OnewayListener)jaxmServiceListener, messageContext, context);
            return true;
        }
        throw prepareExceptionForWrongServiceType("Invalid type of XML service encountered, this adaptor requires service implementation derived from the 'javax.xml.messaging.ReqRespListener', 'javax.xml.messaging.OnewayListener' interface");
    }


    /**
     * Hands the request to the service instance and returns true when no reply message was
     * produced. A ReqRespListener runs at once and its response replaces the context message; a
     * OnewayListener is only stored under ONEWAY_LISTENER for startReply; an XMLService runs
     * through runXmlServiceProcess; other types are rejected. Example: a ReqRespListener returning
     * null yields true and leaves the context message null.
     */
    public boolean dispatch(
        ThreadLocals context,
        SOAPMessageContext messageContext,
        ServiceEndpointImpl serviceEndpoint) throws XMLAdaptorException, XMLAdaptorStopException {
        try {
            dbg.debug("dispatch()");
            showConnection(messageContext);

            Object serviceObject = findServiceInstance(context);

            if (serviceObject instanceof ReqRespListener) {
                return runJaxmReqRespListerOnMessage((ReqRespListener) serviceObject, messageContext, context);
            }

            if (serviceObject instanceof OnewayListener) {
                // OnewayListener is invoked later, in startReply()
                messageContext.setProperty(ONEWAY_LISTENER, serviceObject);
                return true;
            }

            if (!(serviceObject instanceof XMLService)) {
                throw prepareExceptionForWrongServiceType("Invalid type of XML service encountered, this adaptor requires service implementation derived from the 'javax.xml.messaging.ReqRespListener', 'javax.xml.messaging.OnewayListener' or org.ixretia.wasp.webservice.XMLService interface");
            }
            return runXmlServiceProcess((XMLService)serviceObject, messageContext);
        } catch (XMLAdaptorException ex) {
            throw ex;
        }catch (Throwable t) {
            dbg.warn("Unexpected exception during dispatch():", t);
            throw new XMLAdaptorException(t);
        }
    }


    /**
     * The registry is read from the service endpoint context data under "core.ws_registry", and
     * getService is called with null.
     */
    private Object findServiceInstance(ThreadLocals context) {
        Map callContextData = context.serviceEndpointContext.getContextData();
        WSRegistry registry = (WSRegistry)callContextData.get("core.ws_registry");
        return registry.getService(null);
    }


    /**
     * Calls onMessage with the request message currently in the context; any throwable is logged
     * and rethrown as XMLServiceException by handlerErrorInJaxmListener, so a failed one-way call
     * is still reported.
     */
    private void runJaxmOneWayListenerOnMessage(OnewayListener jaxmServiceListener, SOAPMessageContext messageContext, ThreadLocals context) throws XMLServiceException {
        dbg.debug("Posponed invocation of JAXM OnewayListener");
        WaspSOAPMessage message = (WaspSOAPMessage) messageContext.getMessage();

        try {
            jaxmServiceListener.onMessage(message);
        } catch (Throwable t) {
            handlerErrorInJaxmListener("JAXM OnewayListner ended with exception:", t, context);
        }
    }


    /**
     * Returns true when the listener produced no response, which callers read as no reply; the
     * response, even when null, replaces the request message in the context. On failure
     * handlerErrorInJaxmListener throws, so the method ends with an exception.
     */
    private boolean runJaxmReqRespListerOnMessage(ReqRespListener jaxmServiceListener, SOAPMessageContext messageContext, ThreadLocals context) throws XMLServiceException {
        dbg.debug("Invoking JAXM ReqRespListener");
        WaspSOAPMessage message = (WaspSOAPMessage) messageContext.getMessage();
        try {
            SOAPMessage response = jaxmServiceListener.onMessage(message);
            messageContext.setMessage(response);
            return response == null;
        } catch (Throwable t) {
            handlerErrorInJaxmListener("JAXM ReqRespListner ended with exception:", t, context);
        }
        return true;
    }

    /**
     * Logs the failure twice, to the service instance's own debug category with the throwable's
     * message and to this adaptor's log with the given prefix, then throws XMLServiceException
     * wrapping the original throwable. Expects a ServiceInstanceImpl in the service instance
     * context.
     */
    private void handlerErrorInJaxmListener(String message, Throwable t, ThreadLocals context) throws XMLServiceException {
        ServiceInstanceImpl instance =
            (ServiceInstanceImpl)context.serviceInstanceContext.getServiceInstance();
        Category category = instance.getDebugCategory();
        category.warn(t.getMessage(), t);
        dbg.warn(message, t);
        throw new XMLServiceException(t);
    }

    /**
     * Runs an XMLService on the internal Message view of the request. The context message is
     * cleared before process is called, and within this class only MessageWrapper's initOutput or
     * initFault put a reply back, so a service that never starts output leaves it null and the
     * method returns true. Service exceptions are wrapped in XMLServiceException.
     */
    private boolean runXmlServiceProcess(XMLService service, SOAPMessageContext messageContext) throws XMLServiceException {
        dbg.debug("Invoking XMLService");

        Connection connection = (Connection) messageContext.getProperty("xmlAdaptor.connection");
        // The conversion happens before the context message is cleared, so it still reads the
        // request.
        Message message = MessageConvertor.convertSOAPMessage((WaspSOAPMessage)messageContext.getMessage(), true, true);
        try {

            messageContext.setMessage(null);

            // The connection's InputMessage goes to the wrapper so it can close the request stream
            // once a reply is started.
            MessageWrapper wrapper = new MessageWrapper(message, connection.getInputMessage(), messageContext);
            service.process(wrapper);
            // Distinguish between null (oneway - no output) and empty
            return messageContext.getMessage() == null;
        } catch (Throwable t) {
            dbg.debug("XMLService ended with exception:", t);
            throw new XMLServiceException(t);
        }
    }


    /**
     * Logs the text at error level and returns the exception instead of throwing it, so callers
     * write throw around the call.
     */
    private XMLAdaptorException prepareExceptionForWrongServiceType(String text) {
        dbg.error(text);
        return new XMLAdaptorException(new java.lang.RuntimeException(text));
    }


    /**
     * Writes the reply to the transport and closes the output. Nothing happens without a
     * connection or a message, and when "SOAPMessage.empty" is set the message is neither written
     * nor released. A write failure is only logged, the output is still closed and detached, and
     * the message is released whether or not an output stream existed; silentOneWay lowers error
     * logging to debug level.
     */
    public void endCall(
        ThreadLocals context,
        SOAPMessageContext messageContext,
        ServiceEndpointImpl serviceEndpoint,
        Connection connectionTransport,
        boolean silentOneWay) {

        if (connectionTransport == null) {
            return;
        }
        try {
            // Send response to client
            dbg.debug(
                "endCall(" +
                    messageContext.getProperty("xmlAdaptor.operation") +
                    "," +
                    messageContext.getProperty("xmlAdaptor.inputQName") +
                    ")"
            );
            showConnection(messageContext);
            WaspSOAPMessage message = (WaspSOAPMessage) messageContext.getMessage();
            if(message != null) {
                // skip empty messages
                if (messageContext.getProperty("SOAPMessage.empty") == null)  {
                    // Send only if there is an output message
                    OutputMessage outputMessage = connectionTransport.getOutputMessage();
                    if (outputMessage != null) {
                        try {
                            message.writeTo(outputMessage);
                        } catch (Throwable t) {
                            logErrorPossibleSilent(
                                "Error while sending response " + getConnectionURI(messageContext) + ':' + "operation=" +
                                    messageContext.getProperty("xmlAdaptor.operation") + ", WSDL operation QName=" +
                                    messageContext.getProperty("xmlAdaptor.inputQName"),
                                t,
                                silentOneWay
                            );
                        }
                        // This runs outside the inner try, so a failed write still closes the
                        // stream; the output message is then detached from the connection.
                        outputMessage.close();
                        connectionTransport.setOutputMessage(null);
                    }
                    message.release();
                }
            }
        } catch (Throwable th) {
            // Unlike write failures, errors reaching this point are rethrown after logging.
            logErrorPossibleSilent("Unexpected exception during endCall():", th, silentOneWay);
            throw new RuntimeWrappedException(th);
        }
    }


    /**
     * Debug level for silent one-way calls, warn level otherwise.
     */
    private void logErrorPossibleSilent(String msg, Throwable th, boolean silentOneWay) {
        if (silentOneWay) {
            dbg.debug(msg, th);
        } else {
            dbg.warn(msg, th);
        }
    }


    /**
     * Replaces the request message in the context with an empty outgoing message from the request
     * message's own factory, so request and reply share a factory, and applies the endpoint's
     * envelope prefix. A request message must be present in the context; a SOAPException while
     * creating the reply becomes XMLAdaptorException.
     */
    public void prepareReply(
        ThreadLocals context,
        SOAPMessageContext messageContext,
        ServiceEndpointImpl serviceEndpoint) throws XMLAdaptorException {

        // Create message in the messageContext
        try {
            dbg.debug("prepareReply()");
            showConnection(messageContext);

            WaspSOAPMessage inputSOAPMessage = (WaspSOAPMessage)messageContext.getMessage();
            MessageFactory factory = inputSOAPMessage.getMessageFactory();

            WaspInternalSOAPMessage outgoingMessage = (WaspInternalSOAPMessage)factory.createMessage();
            outgoingMessage.setEnvelopePrefix(serviceEndpoint.getEnvelopePrefix());
            messageContext.setMessage(outgoingMessage);

        } catch (SOAPException e) {
            dbg.warn("Unalbe to create outgoing SOAPMessage:", e);
            throw new XMLAdaptorException(e);
        }
    }


    /**
     * First entry of the runtime's default protocol list, or "soap11" when that list is null or
     * empty.
     */
    private String getDefaultXMLProtocol() {
        String[] protocols = iwasp.getDefaultXMLProtocols();
        if (protocols != null && protocols.length != 0) {
            return protocols[0];
        } else {
            return "soap11";
        }
    }


    private void showConnection(SOAPMessageContext messageContext) {
        dbg.debug("Connection:     " + getConnectionURI(messageContext));
    }


    /**
     * Returns an empty string when there is no connection or the connection has no URI, otherwise
     * "(URI=...)" with the external form.
     */
    private String getConnectionURI(SOAPMessageContext messageContext) {
        Connection connection = (Connection) messageContext.getProperty("xmlAdaptor.connection");
        if (connection == null) {
            return "";
        }
        URI uri = connection.getURI();
        if (uri == null) {
            return "";
        }
        return  "(URI=" + uri.toExternalForm() + ')';
    }

    /**
     * Looks up the effective policy for where the reply goes and stores it as "policy.output" in
     * the call context; without "addressing.output" nothing happens. For a fault the faultTo
     * endpoint is used when present, else to. Example: fault true with faultTo null falls back to
     * to, and an anonymous target leaves "policy.output" unchanged.
     */
    final private void setupResponsePolicy(Map callContextData, boolean fault) {
        AddressingHeaders outputOMIHs = (AddressingHeaders)callContextData.get("addressing.output");
        if (outputOMIHs == null) return;

        EndpointReference to = fault && outputOMIHs.faultTo != null ? outputOMIHs.faultTo : outputOMIHs.to;

        // no effective policy is looked up for anonymous endpoints
        if (! to.isAnonymous()) {
            Object policy = policyManager.getEffectivePolicy(to);
            callContextData.put("policy.output", policy);
        }
    }

    //
    // INNER CLASS
    //

    static class MessageWrapper implements Message {

        /**
         * Wraps the converted request Message for an XMLService. Most calls delegate to the
         * wrapped Message; initInput does nothing, and the first initOutput or initFault converts
         * the wrapped message into the context's reply and closes the request's InputMessage.
         */
        private Message wrapped;
        private InputMessage message;
        private SOAPMessageContext messageContext;
        /**
         * True until the first initOutput or initFault; both check and clear this one flag, so
         * only the first of them converts and closes.
         */
        boolean initOutput = true;

        MessageWrapper(Message message, InputMessage inputMessage, SOAPMessageContext messageContext) {
            this.wrapped = message;
            this.message = inputMessage;
            this.messageContext = messageContext;
        }

        public int getHeaderCount() {
            return wrapped.getHeaderCount();
        }
        public Tokenizer getHeader(int index) {
            return wrapped.getHeader(index);
        }
        public Tokenizer getHeader(QName qn) throws MultipleHeadersException {
            return wrapped.getHeader(qn);
        }
        public MessagePart getHeaderAsPart(int index) {
            return wrapped.getHeaderAsPart(index);
        }
        public MessagePart getHeaderAsPart(QName qn) throws MultipleHeadersException {
            return wrapped.getHeaderAsPart(qn);
        }
        public String getHeaderAsString(int index) throws MessageProcessingException {
            return wrapped.getHeaderAsString(index);
        }
        public String getHeaderAsString(QName qn) throws MessageProcessingException, MultipleHeadersException {
            return wrapped.getHeaderAsString(qn);
        }
        public void addHeader(Tokenizer tokenizer) throws TokenizerException, IOException, MessageProcessingException {
            wrapped.addHeader(tokenizer);
        }
        public void addHeader(Tokenizer tokenizer, int index) throws TokenizerException, IOException, MessageProcessingException {
            wrapped.addHeader(tokenizer, index);
        }
        public void addHeader(QName qn, Map map, Tokenizer tokenizer) throws IOException {
            wrapped.addHeader(qn, map, tokenizer);
        }
        public void addHeader(QName qn, Map map, Tokenizer tokenizer, int index) throws IOException {
            wrapped.addHeader(qn, map, tokenizer, index);
        }
        public void addHeader(QName qn, Map map, String string) throws IOException {
            wrapped.addHeader(qn, map, string);
        }
        public void addHeader(QName qn, Map map, String string, int index) throws IOException {
            wrapped.addHeader(qn, map, string, index);
        }
        public void removeHeader(int index)  {
            wrapped.removeHeader(index);
        }
        public void removeHeader(QName qn)  throws MultipleHeadersException {
            wrapped.removeHeader(qn);
        }
        public void initInput() throws IOException, MessageProcessingException {
            // The input message is never initialized here
            return;
        }
        /**
         * Delegates with false; the flag's meaning belongs to the wrapped Message.
         */
        public void initOutput() throws IOException {
            initOutput(false);
        }
        /**
         * Example: initOutput() followed by initFault() leaves the output reply in the context,
         * and the fault call does nothing.
         */
        public void initOutput(boolean b) throws IOException {
            if (initOutput) {
                initOutput = false;
                wrapped.initOutput(b);
                // Storing the reply here is what makes runXmlServiceProcess return false and lets
                // endCall send it.
                messageContext.setMessage(MessageConvertor.convertMessage(wrapped));
                // Close request connection to be sure it get's closed
                message.close();
            }
        }
        public void initFault() throws IOException {
            initFault(false);
        }
        /**
         * Mirrors initOutput and shares its flag, so once a fault has been started a later
         * initOutput does nothing.
         */
        public void initFault(boolean b) throws IOException {
            if (initOutput) {
                initOutput = false;
                wrapped.initFault(b);
                messageContext.setMessage(MessageConvertor.convertMessage(wrapped));
                // Close request connection to be sure it get's closed
                message.close();
            }
        }

        public MessagePart createBody() throws IOException {
            return wrapped.createBody();
        }

        public MessagePart createBody(Tokenizer tokenizer) throws IOException, TokenizerException, MessageProcessingException {
            return wrapped.createBody(tokenizer);
        }

        public MessagePart getBody() throws MessageProcessingException {
            return wrapped.getBody();
        }

        public void send() throws IOException {
            wrapped.send();
        }
        public Fault getFault() throws MessageProcessingException {
            return wrapped.getFault();
        }

        public boolean isFault() throws MessageProcessingException {
            return wrapped.isFault();
        }

        public Fault createFault() throws IOException {
            return wrapped.createFault();
        }

        public String getElementAttribute(QName qn, int index) {
            return wrapped.getElementAttribute(qn, index);
        }
        public void setElementAttribute(QName qn, String value, int index) {
            wrapped.setElementAttribute(qn, value, index);
        }
        public String getNamespace(String prefix, int index) {
            return wrapped.getNamespace(prefix, index);
        }
        public void setNamespace(String prefix, String uri, int index) {
            wrapped.setNamespace(prefix, uri, index);
        }
        public void releaseMessagePart(MessagePart messagePart) {
            wrapped.releaseMessagePart(messagePart);
        }

        public QName getAttrQNameEncodingStyle() {
            return wrapped.getAttrQNameEncodingStyle();
        }
        public QName getAttrQNameMustUnderstand() {
            return wrapped.getAttrQNameMustUnderstand();
        }
        public QName getAttrQNameRole() {
            return wrapped.getAttrQNameRole();
        }
    }

    /**
     * Fault strategy that runs the whole fault chain; it is an inner class so it can use the
     * adaptor's serverChainInvoker.
     */
    private class FullChainInvoker implements ServerFaultChainInvoker {
        public State processFaultChain(SOAPMessageContext messageContext, String handlersId) {
            return serverChainInvoker.processFault(
                messageContext,
                handlersId
            );
        }
    }

    /**
     * Fault strategy that runs only positions fromPosition to toPosition of the fault chain, as
     * given to the ranged startFault.
     */
    private class PartOfChainInvoker implements ServerFaultChainInvoker {

        private int fromPosition;
        private int toPosition;

        public PartOfChainInvoker(int from, int to) {
            fromPosition = from;
            toPosition = to;
        }

        public State processFaultChain(SOAPMessageContext messageContext, String handlersId) {
            return serverChainInvoker.processFault(
                messageContext,
                handlersId,
                fromPosition,
                toPosition
            );
        }
    }

    /**
     * Lets startFaultInternal use one code path for whole-chain and partial fault processing.
     */
    private interface ServerFaultChainInvoker {
        State processFaultChain(SOAPMessageContext messageContext, String handlersId);
    }
}
