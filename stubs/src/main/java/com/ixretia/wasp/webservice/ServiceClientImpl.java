// Stand-in for the server core's service client: its proxies send each call as plain document/literal SOAP
// (SOAPEngine) in an HTTP POST to the service URL, through the runtime's "clientHeaderProcessors" (output on the
// request, input on the reply), the repository's "clientTransportInterceptors" chain and the client's own chain, and return the result or throw the exception of a fault.
// The reply is read by the engine's message source (MessageSourceImpl) and wrapped in WaspSOAPMessageClosingWrapper. During the call
// Current gives the client's context, and the call context holds the client's context data and the transport
// connection (CallContext.TRANSPORT_CONNECTION); CallContext.TRANSPORT_CONNECTION_TIMEOUT sets its timeout.
package com.ixretia.wasp.webservice;

import com.ixretia.wasp.rpc.handler.soap.WaspSOAPMessageContextImpl;
import org.ixretia.wasp.handler.HandlerRepository;
import com.garnetor.wasp.interceptor.InterceptorRepository;
import com.garnetor.soap.RootNotEnvelopeException;
import com.garnetor.soap.UnsupportedMediaTypeException;
import com.garnetor.soap.VersionMismatchException;
import com.garnetor.wasp.soap.SOAPEngine;
import com.ixretia.wasp.mtom.MtomXopHelper;
import com.ixretia.wasp.soap.WaspSOAPMessageClosingWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.xml.soap.SOAPMessage;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.SAAJMessage;
import org.garnetor.xmlrpc.header.HeaderProcessingException;
import org.garnetor.xml.TokenizerException;
import org.ixretia.wasp.soap.UnsupportedMessageTypeException;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.HeaderProcessors;
import org.ixretia.wasp.webservice.Interceptors;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceClientContext;

public class ServiceClientImpl extends ServiceClient {
    private final Endpoint endpoint;
    private final Class portType;
    private final Map contextData = new HashMap();
    private final InterceptorsImpl interceptors = new InterceptorsImpl();
    private final ServiceClientContext context = new ServiceClientContext(this);
    private final CallContextImpl callContext = new CallContextImpl();
    private org.garnetor.config.Configurable configurable;
    private final com.garnetor.soap.EnvelopeCaching envelopeCache = new com.garnetor.soap.EnvelopeCaching();

    public ServiceClientImpl(Endpoint endpoint, Class portType, Map contextData) {
        this.endpoint = endpoint;
        this.portType = portType;
        if (contextData != null) this.contextData.putAll(contextData);
    }

    /** The client whose proxy the object is, or null. */
    static ServiceClient clientOf(Object proxy) {
        if (proxy == null || !Proxy.isProxyClass(proxy.getClass())) return null;
        InvocationHandler h = Proxy.getInvocationHandler(proxy);
        return h instanceof Handler ? ((Handler) h).client() : null;
    }

    private abstract class Handler implements InvocationHandler {
        ServiceClient client() { return ServiceClientImpl.this; }
    }

    public Object createProxy(final Class iface) {
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class[] {iface}, new Handler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    if (method.getName().equals("equals")) return proxy == args[0];
                    if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                    return "proxy of " + iface.getName() + " at " + getServiceURI();
                }
                return call(iface, method, args == null ? new Object[0] : args);
            }
        });
    }

    /** The client's cache of envelopes (the plain engine caches none). */
    public com.garnetor.soap.EnvelopeCaching getEnvelopeCache() {
        return envelopeCache;
    }

    Object call(Class iface, Method method, Object[] args) throws Throwable {
        SOAPMessage request = SOAPEngine.request(iface, method, args);
        CurrentImpl.ThreadLocals current = CurrentImpl.get();
        ServiceClientContext savedClient = current.serviceClientContext;
        CallContext savedCall = current.callContext;
        int savedProcessing = current.processingType;
        current.serviceClientContext = context;
        current.callContext = new CallContextImpl();
        current.processingType = 1;
        try {
            Map callData = current.callContext.getContextData();
            callData.putAll(contextData);
            callData.putAll(callContext.getContextData());
            ClientConnection connection = endpoint.newConnection(TransportMethod.POST, callData);
            callData.put(CallContext.TRANSPORT_CONNECTION, connection);
            Object timeout = callData.get(CallContext.TRANSPORT_CONNECTION_TIMEOUT);
            if (timeout != null) connection.setTimeout(Integer.parseInt(timeout.toString()));
            OutputMessage out = connection.getOutputMessage();
            out.setContentType("text/xml; charset=utf-8");
            out.setStringHeader("SOAPAction", "\"" + method.getName() + "\"");
            HeaderProcessors processors = (HeaderProcessors) Context.getInstance("clientHeaderProcessors");
            if (processors != null) processors.processOutput(new SAAJMessage(request), false);
            // the JAX-RPC client handlers see the request going out and the reply coming in
            HandlerRepository handlers = (HandlerRepository) Context.getInstance("wasp.core.jaxrpc_handler_repository");
            WaspSOAPMessageContextImpl handlerContext = new WaspSOAPMessageContextImpl(request);
            if (handlers != null) HandlerRepository.run(handlers.getHandlerChain(HandlerRepository.CLIENT_CHAIN), handlerContext, true, false);
            request = handlerContext.getMessage();
            intercept(connection, InterceptorChain.REQUEST);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            request.writeTo(body);
            connection.getOutputMessage().write(body.toByteArray());
            InputMessage in = connection.getInputMessage();
            intercept(connection, InterceptorChain.RESPONSE);
            in = connection.getInputMessage();
            // the status is read before the body: a transport input may refuse the reply by its status (the secure
            // channel's 408, the security context expired)
            in.getStatusCode();
            // the engine's message source reads the reply (SOAP 1.1 or 1.2, multipart; a server's error page gives its
            // status and text)
            SOAPMessage reply = SOAPEngine.read(in);
            if (processors != null) processors.processInput(new SAAJMessage(reply), reply.getSOAPBody().hasFault());
            handlerContext.setMessage(reply);
            if (handlers != null) HandlerRepository.run(handlers.getHandlerChain(HandlerRepository.CLIENT_CHAIN), handlerContext, false, true);
            reply = handlerContext.getMessage();
            // the result is read from the wrapped reply, whose release (by ClientAttachments) closes the connection's
            // streams; the reply's MTOM attachments are those of the received message
            MtomXopHelper.setMtomAttachmentRegistryToCallContext(reply);
            return SOAPEngine.result(method, args, new WaspSOAPMessageClosingWrapper((WaspSOAPMessage) reply, in, connection.getOutputMessage()));
        } catch (IOException | RuntimeWrappedException | HeaderProcessingException | TokenizerException | VersionMismatchException
                | RootNotEnvelopeException | UnsupportedMessageTypeException | UnsupportedMediaTypeException e) {
            Throwable t = e instanceof RuntimeWrappedException && e.getCause() != null ? e.getCause() : e;
            for (Class declared : method.getExceptionTypes())
                if (declared.isInstance(t)) throw t;
            throw new RuntimeWrappedException("Call of " + method.getName() + " at " + getServiceURI() + " failed", t);
        } finally {
            current.serviceClientContext = savedClient;
            current.callContext = savedCall;
            current.processingType = savedProcessing;
        }
    }

    private void intercept(ClientConnection connection, int direction) throws IOException {
        InterceptorRepository repository = (InterceptorRepository) Context.getInstance(InterceptorRepository.class.getName());
        InterceptorChain global = repository == null ? null : repository.getChain("clientTransportInterceptors");
        try {
            // Endpoint.newConnection has run the repository chain's request side
            if (global != null && direction == InterceptorChain.RESPONSE) global.intercept(connection, direction);
            interceptors.intercept(connection, direction);
        } catch (org.garnetor.wasp.interceptor.StopProcessingException e) {
            throw new IOException("Call stopped by an interceptor: " + e.getMessage(), e);
        }
    }

    public String getServiceURI() { return endpoint.toExternalForm(); }

    public Class getServicePortType() { return portType; }

    public Map getContextData() { return contextData; }

    public Interceptors getInterceptors() { return interceptors; }

    public ServiceClientContext getContext() { return context; }

    public CallContext getCallContext() { return callContext; }

    public synchronized org.garnetor.config.Configurable getConfigurable() {
        if (configurable == null) configurable = org.garnetor.config.Configurator.newRuntimeConfigurable();
        return configurable;
    }
}
