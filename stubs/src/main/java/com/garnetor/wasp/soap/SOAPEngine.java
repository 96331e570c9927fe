// Stand-in for the engine's plain document/literal SOAP invocation, used by the server for published
// objects that are not RawServices and by the client proxies. The body's first element names the
// method and holds the parameters in order; the reply's <methodResponse> holds <return>. A thrown
// exception travels as a SOAP fault whose detail names its class, and is thrown again on the client.
// A served endpoint's mediators (ServiceEndpointImpl.getMediatorsAsArray) run around the call, which runs as the
// endpoint's service identity (JAASCallMediator), and the JAX-RPC
// handler chain "DefaultServerHandlers" (HandlerRepository) on the request and the reply: a handler that stops the
// chain answers with the message it leaves, none (202) when it dropped the message.
// MtomMessageAttachment values travel as XOP attachments (the project's MtomXopHelper decides when).
// A MessageAttachment parameter is in and out: the data the service sets in it goes back after the return value,
// under the parameter's name, and the client sets it in the attachment it passed. A reply carries MessageAttachments
// as MIME attachments, which the client reads through ClientAttachments.
package com.garnetor.wasp.soap;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.soap.SOAPFaultException;
import javax.xml.soap.Detail;
import javax.xml.soap.DetailEntry;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import com.ixretia.wasp.mtom.MtomXopHelper;
import com.ixretia.wasp.mtom.registry.OutputMtomAttachmentRegistry;

import com.ixretia.wasp.client.ClientAttachments;
import com.ixretia.wasp.rpc.handler.soap.WaspSOAPMessageContextImpl;

import org.garnetor.transport.Connection;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.handler.HandlerRepository;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.wasp.server.ServiceMediator;
import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.xmlrpc.Message;
import org.garnetor.wasp.server.WSRegistry;
import org.ixretia.wasp.webservice.XMLService;
import com.garnetor.wasp.server.adaptor.XMLAdaptor;
import com.garnetor.wasp.server.adaptor.XMLAdaptorException;
import com.garnetor.wasp.server.adaptor.XMLAdaptorImpl;
import com.garnetor.wasp.server.adaptor.XMLAdaptorStopException;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceInstanceImpl;
import javax.xml.messaging.OnewayListener;
import javax.xml.messaging.ReqRespListener;
import org.garnetor.xmlrpc.SAAJMessage;
import org.garnetor.xmlrpc.header.HeaderProcessingException;
import org.ixretia.wasp.soap.MessageSource;
import org.ixretia.wasp.soap.MessageSourceFactory;
import org.ixretia.wasp.soap.UnsupportedMessageTypeException;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.soap.WaspMessageFactory;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.CallContext;
import org.garnetor.xml.TokenizerException;
import com.garnetor.soap.RootNotEnvelopeException;
import com.garnetor.soap.UnsupportedMediaTypeException;
import com.garnetor.soap.VersionMismatchException;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.HeaderProcessors;
import org.ixretia.wasp.webservice.ServiceEndpointContext;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;
import org.w3c.dom.Element;

public class SOAPEngine {

    public static final String RESPONSE = "Response";
    public static final String RETURN = "return";
    public static final String EXCEPTION = "exception";

    /**
     * The type whose methods a published object offers: its one own interface, else its class.
     * Interfaces of the JDK and of the runtime's webservice packages (Initializable, RawService) don't count.
     */
    public static Class serviceType(Class impl) {
        List interfaces = new ArrayList();
        for (Class c = impl; c != null; c = c.getSuperclass()) {
            Class[] own = c.getInterfaces();
            for (int i = 0; i < own.length; i++) {
                if (!runtimeType(own[i]) && !interfaces.contains(own[i])) {
                    interfaces.add(own[i]);
                }
            }
        }
        return interfaces.size() == 1 ? (Class) interfaces.get(0) : impl;
    }

    private static boolean runtimeType(Class type) {
        String name = type.getName();
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("org.ixretia.wasp.webservice.")
                || name.startsWith("org.garnetor.webservice.");
    }

    /** The public methods of the service type, by name, without those of Object and the runtime. */
    public static Method[] methods(Class type) {
        List methods = new ArrayList();
        Method[] all = type.getMethods();
        for (int i = 0; i < all.length; i++) {
            Class declaring = all[i].getDeclaringClass();
            if (declaring != Object.class && !runtimeType(declaring) && !Modifier.isStatic(all[i].getModifiers())) {
                methods.add(all[i]);
            }
        }
        Method[] sorted = (Method[]) methods.toArray(new Method[methods.size()]);
        Arrays.sort(sorted, new Comparator() {
            public int compare(Object a, Object b) {
                return ((Method) a).getName().compareTo(((Method) b).getName());
            }
        });
        return sorted;
    }

    /**
     * Serves one HTTP request to the published object: a POSTed SOAP request gets the reply (status
     * 500 for a fault), the endpoint's header processors run on the request and on the reply; other
     * methods are refused.
     */
    public static void process(Object service, HeaderProcessors processors, Connection connection) throws IOException {
        OutputMessage out = connection.getOutputMessage();
        if (connection.getMethod() != TransportMethod.POST) {
            out.setStatusCode(HttpURLConnection.HTTP_BAD_METHOD);
            out.setContentType("text/plain; charset=UTF-8");
            out.write(("A SOAP endpoint takes POST requests; its WSDL is at " + connection.getURI().getPath() + "/wsdl\n").getBytes("UTF-8"));
            return;
        }
        try {
            InputMessage in = connection.getInputMessage();
            SOAPMessage reply = null;
            WaspSOAPMessageContextImpl context = null;
            HandlerRepository handlers = (HandlerRepository) Context.getInstance("wasp.core.jaxrpc_handler_repository");
            try {
                // read first (the engine's message source: SOAP 1.1 or 1.2, multipart), so that the reason a transport
                // interceptor refuses the input reaches the client
                SOAPMessage request = null;
                try {
                    request = read(in);
                    request.getSOAPPart().getEnvelope();
                } catch (SOAPException | TokenizerException | VersionMismatchException | RootNotEnvelopeException | UnsupportedMessageTypeException
                        | UnsupportedMediaTypeException e) {
                    protocolOf(in);
                    reply = fault("Client", "The message can't be parsed: " + e.getMessage(), null, SOAPMapping.namespace(serviceType(service.getClass())));
                }
                if (reply == null) {
                    processors.processInput(new SAAJMessage(request), false);
                    context = new WaspSOAPMessageContextImpl(request);
                    if (handlers == null || HandlerRepository.run(handlers.getHandlerChain(HandlerRepository.SERVER_CHAIN), context, true, true)) {
                        reply = invoke(service, serviceType(service.getClass()), context.getMessage());
                    } else {
                        reply = context.getMessage();
                    }
                    if (reply == null) {
                        out.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
                        return;
                    }
                }
            } catch (HeaderProcessingException | IOException e) {
                protocolOf(in);
                reply = fault("Client", e.getMessage(), null, SOAPMapping.namespace(serviceType(service.getClass())));
            } catch (Exception e) {
                reply = fault("Client", "Bad request: " + e, null, SOAPMapping.namespace(serviceType(service.getClass())));
            }
            try {
                processors.processOutput(new SAAJMessage(reply), reply.getSOAPBody().hasFault());
            } catch (HeaderProcessingException e) {
                reply = fault("Server", e.getMessage(), null, SOAPMapping.namespace(serviceType(service.getClass())));
            }
            if (handlers != null && context != null) {
                context.setMessage(reply);
                HandlerRepository.run(handlers.getHandlerChain(HandlerRepository.SERVER_CHAIN), context, false, false);
                if (context.getMessage() != null) reply = context.getMessage();
            }
            out.setStatusCode(reply.getSOAPBody().hasFault() ? HttpURLConnection.HTTP_INTERNAL_ERROR : HttpURLConnection.HTTP_OK);
            out.setContentType(contentType(reply));
            reply.writeTo(out);
        } catch (SOAPException e) {
            throw new IOException(e.toString(), e);
        }
    }

    /** A request refused before its envelope told the version gets a fault of its content type's (application/soap+xml: SOAP 1.2). */
    private static void protocolOf(InputMessage in) throws IOException {
        if (Current.getCallContext() != null && String.valueOf(in.getContentType()).contains("application/soap+xml"))
            Current.getCallContext().getContextData().putIfAbsent("wasp.xml.protocol", "soap12");
    }

    /**
     * A received message (a request on the server, a reply on the client) read by the engine's message source: SOAP
     * 1.1 or 1.2, multipart; the message source reads the current thread's processing (server or client).
     */
    public static SOAPMessage read(InputMessage in) throws IOException, SOAPException, TokenizerException,
            UnsupportedMediaTypeException, UnsupportedMessageTypeException, VersionMismatchException, RootNotEnvelopeException {
        WaspSOAPMessageContextImpl readContext = new WaspSOAPMessageContextImpl(null);
        readContext.setProperty("core.current.threadlocals", CurrentImpl.get());
        MessageSource source = MessageSourceFactory.newInstance().getMessageSource(in, readContext);
        return new WaspMessageFactory(source.getXMLProtocol()).createMessage(source);
    }

    /** The content type of a reply: a multipart/related package when it has attachments, else its SOAP version's. */
    private static String contentType(SOAPMessage reply) {
        if (reply.countAttachments() > 0) return reply.getMimeHeaders().getHeader("Content-Type")[0];
        return reply instanceof WaspSOAPMessage && "soap12".equals(((WaspSOAPMessage) reply).getXMLProtocol())
                ? "application/soap+xml; charset=utf-8" : "text/xml; charset=utf-8";
    }

    /** A new message of the protocol of the request being served ("wasp.xml.protocol" of the call context), else SOAP 1.1. */
    private static WaspInternalSOAPMessage message() {
        CallContext call = Current.getCallContext();
        Object protocol = call == null ? null : call.getContextData().get("wasp.xml.protocol");
        return new WaspInternalSOAPMessage(protocol == null ? "soap11" : (String) protocol);
    }

    /** True for a service that works on the SOAP message itself: an XMLService or a JAXM listener. */
    public static boolean xmlService(Object service) {
        return service instanceof ReqRespListener || service instanceof OnewayListener || service instanceof XMLService;
    }

    /**
     * Serves one HTTP request to an XML service through the engine's XML adaptor (XMLAdaptorImpl): the request is read,
     * the handler chain runs, the service answers (no reply: 202), the reply or a fault (500, or the adaptor's status
     * for a message it can't read) is written.
     */
    public static void processXML(ServiceEndpointImpl endpoint, Connection connection) throws IOException {
        OutputMessage out = connection.getOutputMessage();
        if (connection.getMethod() != TransportMethod.POST) {
            out.setStatusCode(HttpURLConnection.HTTP_BAD_METHOD);
            out.setContentType("text/plain; charset=UTF-8");
            out.write("A SOAP endpoint takes POST requests\n".getBytes("UTF-8"));
            return;
        }
        CurrentImpl.ThreadLocals context = CurrentImpl.get();
        Object service = ((ServiceInstanceImpl) endpoint.getServiceInstance()).getService();
        context.serviceEndpointContext.getContextData().put("core.ws_registry", new WSRegistry(service));
        XMLAdaptor adaptor = new XMLAdaptorImpl();
        adaptor.init(context, endpoint);
        WaspSOAPMessageContextImpl messageContext = new WaspSOAPMessageContextImpl(null);
        messageContext.setProperty("xmlAdaptor.connection", connection);
        messageContext.setProperty("core.current.threadlocals", context);
        try {
            try {
                adaptor.startRequest(context, messageContext, endpoint);
                boolean noReply = adaptor.dispatch(context, messageContext, endpoint);
                adaptor.startReply(context, messageContext, endpoint);
                if (noReply) messageContext.setMessage(null);
            } catch (XMLAdaptorStopException e) {
                // a handler stopped the call: the message it left is the reply
            } catch (XMLAdaptorException e) {
                adaptor.startFault(context, messageContext, endpoint, e.getCause() != null ? e.getCause() : e);
            }
            SOAPMessage reply = messageContext.getMessage();
            if (reply == null) {
                out.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
                return;
            }
            reply.saveChanges();
            Integer status = (Integer) messageContext.getProperty("xmlAdaptor.statusCode");
            out.setStatusCode(reply.getSOAPBody().hasFault() ? (status != null ? status.intValue() : HttpURLConnection.HTTP_INTERNAL_ERROR) : HttpURLConnection.HTTP_OK);
            out.setContentType(contentType(reply));
            adaptor.endCall(context, messageContext, endpoint, connection, false);
        } catch (SOAPException e) {
            throw new IOException(e.toString(), e);
        } finally {
            // the response interceptors and the call's end still work on the output the adaptor has written
            connection.setOutputMessage(out);
            adaptor.destroy();
        }
    }

    /** The request message for a call of method with args on a service of the given type. */
    public static SOAPMessage request(Class type, Method method, Object[] args) throws Exception {
        String ns = SOAPMapping.namespace(type);
        SOAPMessage message = new WaspInternalSOAPMessage();
        SOAPElement call = message.getSOAPBody().addChildElement(method.getName(), "m", ns);
        Class[] params = method.getParameterTypes();
        for (int i = 0; i < params.length; i++) {
            SOAPMapping.write(call, ns, method.getParameters()[i].getName(), args[i], params[i]);
        }
        message.saveChanges();
        return message;
    }

    /**
     * Calls the method that the request's body names on the service and returns the reply. An
     * exception of the method, or a request that names no method, gives a fault reply.
     */
    public static SOAPMessage invoke(Object service, Class type, SOAPMessage request) throws SOAPException {
        String ns = SOAPMapping.namespace(type);
        try {
            List calls = SOAPMapping.children(request.getSOAPBody());
            if (calls.isEmpty()) {
                return fault("Client", "The SOAP body is empty", null, ns);
            }
            Element call = (Element) calls.get(0);
            List values = SOAPMapping.children(call);
            Method method = find(type, call.getLocalName(), values);
            if (method == null) {
                return fault("Client", "No operation " + call.getLocalName() + " with " + values.size() + " parameters", null, ns);
            }
            Class[] params = method.getParameterTypes();
            Object[] args = new Object[params.length];
            MtomXopHelper.setMtomAttachmentRegistryToCallContext(request);
            try {
                for (int i = 0; i < params.length; i++) {
                    args[i] = SOAPMapping.read((Element) values.get(i), params[i]);
                }
            } finally {
                MtomXopHelper.cleanMtomAttachmentRegistryFromCallContext();
            }
            Object result;
            try {
                result = call(service, method, args, ns);
            } catch (InvocationTargetException e) {
                Throwable t = e.getTargetException();
                return fault("Server", t.getMessage() != null ? t.getMessage() : t.toString(), t, ns);
            } catch (SecurityException e) {
                return fault("Server", e.getMessage() != null ? e.getMessage() : e.toString(), e, ns);
            }
            SOAPMessage response = message();
            SOAPElement reply = response.getSOAPBody().addChildElement(method.getName() + RESPONSE, "m", ns);
            Map callData = Current.getCallContext().getContextData();
            callData.put(SOAPMapping.OUTPUT_ATTACHMENTS, response);
            try {
                if (method.getReturnType() != void.class) {
                    // MTOM: always, or (auto) when the request came with XOP attachments; else inline base64
                    String use = MtomXopHelper.useMtom();
                    boolean mtom = use.equals(MtomXopHelper.UseMtomXopValue.ALWAYS) || use.equals(MtomXopHelper.UseMtomXopValue.FAULTS)
                            || (use.equals(MtomXopHelper.UseMtomXopValue.AUTO) && request instanceof WaspInternalSOAPMessage
                                    && ((WaspInternalSOAPMessage) request).getInputMtomAttachmentRegistry() != null);
                    OutputMtomAttachmentRegistry attachments = new OutputMtomAttachmentRegistry();
                    Map data = Current.getCallContext().getContextData();
                    if (mtom) data.put(SOAPMapping.OUTPUT_MTOM_ATTACHMENTS, attachments);
                    try {
                        SOAPMapping.write(reply, ns, RETURN, result, method.getReturnType());
                    } finally {
                        data.remove(SOAPMapping.OUTPUT_MTOM_ATTACHMENTS);
                    }
                    attachments.addTo(response);
                }
                for (int i = 0; i < params.length; i++) {
                    if (params[i] == MessageAttachment.class && args[i] != null)
                        SOAPMapping.write(reply, ns, method.getParameters()[i].getName(), args[i], params[i]);
                }
            } finally {
                callData.remove(SOAPMapping.OUTPUT_ATTACHMENTS);
            }
            response.saveChanges();
            return response;
        } catch (SOAPException e) {
            throw e;
        } catch (Exception e) {
            return fault("Client", "Bad request: " + e, null, ns);
        }
    }

    /** Calls the method, through the mediators of the endpoint being served (the last one runs the call). */
    private static Object call(final Object service, final Method method, final Object[] args, String ns) throws Exception {
        ServiceEndpointContext endpoint = Current.getServiceEndpointContext();
        ServiceMediator[] mediators = endpoint == null ? new ServiceMediator[0]
                : ((ServiceEndpointImpl) endpoint.getServiceEndpoint()).getMediatorsAsArray();
        if (mediators.length == 0) return endpoint == null ? method.invoke(service, args) : invokeAsIdentity(service, method, args);
        final Object[] result = new Object[1];
        PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                return result[0] = invokeAsIdentity(service, method, args);
            }
        };
        Iterator i = Arrays.asList(mediators).iterator();
        ((ServiceMediator) i.next()).invoke(action, endpoint.getServiceEndpoint().getPath(), method, new QName(ns, method.getName()), i);
        return result[0];
    }

    /** Calls the method as the served endpoint's service identity (JAASCallMediator: the subject of its credentials). */
    private static Object invokeAsIdentity(final Object service, final Method method, final Object[] args) throws Exception {
        final Object[] result = new Object[1];
        final Exception[] failure = new Exception[1];
        new com.garnetor.wasp.security.JAASCallMediator().invoke(new Runnable() {
            public void run() {
                try {
                    result[0] = method.invoke(service, args);
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        }, java.util.Collections.emptyIterator());
        if (failure[0] != null) throw failure[0];
        return result[0];
    }

    /** The method of the name and number of parameters; of overloads, the one taking collections where the request has them. */
    private static Method find(Class type, String name, List values) {
        Method[] methods = methods(type);
        Method found = null;
        for (int i = 0; i < methods.length; i++) {
            Class[] params = methods[i].getParameterTypes();
            if (methods[i].getName().equals(name) && params.length == values.size()) {
                boolean matches = true;
                for (int j = 0; j < params.length; j++) {
                    boolean collection = java.util.Collection.class.isAssignableFrom(params[j]) || Map.class.isAssignableFrom(params[j]);
                    if (((Element) values.get(j)).hasAttribute("collection") != collection) matches = false;
                }
                if (matches || found == null) found = methods[i];
                if (matches) break;
            }
        }
        return found;
    }

    /** A fault reply; the detail names the class of the exception when there is one. */
    public static SOAPMessage fault(String code, String text, Throwable exception, String ns) throws SOAPException {
        WaspInternalSOAPMessage message = message();
        SOAPBody body = message.getSOAPBody();
        if ("soap12".equals(message.getXMLProtocol())) code = code.equals("Client") ? "Sender" : code.equals("Server") ? "Receiver" : code;
        SOAPFault fault = body.addFault(new QName(body.getNamespaceURI(), code), text);
        if (exception != null) {
            DetailEntry entry = fault.addDetail().addDetailEntry(new QName(ns, EXCEPTION, "m"));
            entry.setAttribute("class", exception.getClass().getName());
            entry.addTextNode(text);
        }
        message.saveChanges();
        return message;
    }

    /** The result that the reply holds for the method; a fault is thrown as the exception it names. */
    public static Object result(Method method, SOAPMessage reply) throws Throwable {
        return result(method, new Object[method.getParameterTypes().length], reply);
    }

    /** As result(method, reply); the MessageAttachment arguments get the data that the reply gives back. */
    public static Object result(Method method, Object[] args, SOAPMessage reply) throws Throwable {
        SOAPBody body = reply.getSOAPBody();
        if (body.hasFault()) {
            throw exception(method, body.getFault());
        }
        List replies = SOAPMapping.children(body);
        List values = replies.isEmpty() ? replies : SOAPMapping.children((Element) replies.get(0));
        Class[] params = method.getParameterTypes();
        Map callData = Current.getCallContext().getContextData();
        callData.put(SOAPMapping.INPUT_ATTACHMENTS, new ClientAttachments(reply));
        try {
            for (int i = 0; i < params.length; i++) {
                if (params[i] != MessageAttachment.class || args == null || args[i] == null) continue;
                for (int v = 0; v < values.size(); v++) {
                    if (method.getParameters()[i].getName().equals(((Element) values.get(v)).getLocalName()))
                        ((MessageAttachment) args[i]).setData(((MessageAttachment) SOAPMapping.read((Element) values.get(v), params[i])).getData());
                }
            }
            if (method.getReturnType() == void.class) {
                return null;
            }
            if (values.isEmpty()) {
                throw new SOAPException("The reply holds no result");
            }
            MtomXopHelper.setMtomAttachmentRegistryToCallContext(reply);
            try {
                return SOAPMapping.read((Element) values.get(0), method.getReturnType());
            } finally {
                MtomXopHelper.cleanMtomAttachmentRegistryFromCallContext();
            }
        } finally {
            callData.remove(SOAPMapping.INPUT_ATTACHMENTS);
        }
    }

    private static Throwable exception(Method method, SOAPFault fault) {
        Detail detail = fault.getDetail();
        String className = null;
        if (detail != null && detail.getDetailEntries().hasNext()) {
            className = detail.getDetailEntries().next().getAttribute("class");
        }
        try {
            Class type = Class.forName(className, true, method.getDeclaringClass().getClassLoader());
            boolean declared = RuntimeException.class.isAssignableFrom(type) || Error.class.isAssignableFrom(type);
            Class[] thrown = method.getExceptionTypes();
            for (int i = 0; i < thrown.length; i++) {
                declared |= thrown[i].isAssignableFrom(type);
            }
            if (declared) {
                try {
                    Constructor c = type.getConstructor(new Class[] {String.class});
                    return (Throwable) c.newInstance(new Object[] {fault.getFaultString()});
                } catch (NoSuchMethodException e) {
                    return (Throwable) type.getConstructor().newInstance();
                }
            }
        } catch (Exception e) {
            // not a class the client has: the fault itself is thrown
        }
        return new SOAPFaultException(fault.getFaultCodeAsQName(), fault.getFaultString(), fault.getFaultActor(), detail);
    }
}
