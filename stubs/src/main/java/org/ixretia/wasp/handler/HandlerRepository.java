// Stand-in for the server core's repository of JAX-RPC handler chains (Context "wasp.core.jaxrpc_handler_repository"):
// named chains of handler infos; "DefaultServerHandlers" runs around each served SOAP call, "DefaultClientHandlers"
// around each client call. A chain makes each handler from its info once (or takes the info's instance) and runs, on
// a message coming in, the handlers whose direction has DIRECTION_IN, on a message going out those with
// DIRECTION_OUT (handleRequest for a served request and a client's request, handleResponse for the replies); a
// handler returning false stops the chain.
package org.ixretia.wasp.handler;

import com.ixretia.wasp.rpc.handler.WaspHandlerInfoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.MessageContext;

public class HandlerRepository {
    public static final String SERVER_CHAIN = "DefaultServerHandlers";
    public static final String CLIENT_CHAIN = "DefaultClientHandlers";

    /** A chain of handlers, in the order they run on a request. */
    public interface HandlerChainRepresentation {
        int getHandlersCount();

        WaspHandlerInfo getHandler(int index);

        void registerHandler(WaspHandlerInfo handler, int index);

        void registerHandler(WaspHandlerInfo handler);
    }

    private final Map chains = new HashMap();

    /** The chain of the name, made empty when first asked for. */
    public synchronized HandlerChainRepresentation getHandlerChain(String name) {
        Chain chain = (Chain) chains.get(name);
        if (chain == null) chains.put(name, chain = new Chain());
        return chain;
    }

    /**
     * Runs the chain on a message: request true for a served request or a client's request (handleRequest), false
     * for the replies (handleResponse); incoming tells the direction that handlers must have. False when a handler
     * stopped the chain.
     */
    public static boolean run(HandlerChainRepresentation chain, MessageContext context, boolean request, boolean incoming) {
        List handlers = ((Chain) chain).snapshot();
        int direction = incoming ? WaspHandlerInfo.DIRECTION_IN : WaspHandlerInfo.DIRECTION_OUT;
        for (int i = 0; i < handlers.size(); i++) {
            WaspHandlerInfo info = (WaspHandlerInfo) handlers.get(i);
            if ((info.getDirection() & direction) == 0) continue;
            Handler handler = instance(info);
            if (!(request ? handler.handleRequest(context) : handler.handleResponse(context))) return false;
        }
        return true;
    }

    /** The handlers of the chain for incoming (true) or outgoing messages, in order. */
    public static List handlers(HandlerChainRepresentation chain, boolean incoming) {
        List handlers = ((Chain) chain).snapshot();
        int direction = incoming ? WaspHandlerInfo.DIRECTION_IN : WaspHandlerInfo.DIRECTION_OUT;
        List result = new ArrayList();
        for (int i = 0; i < handlers.size(); i++) {
            WaspHandlerInfo info = (WaspHandlerInfo) handlers.get(i);
            if ((info.getDirection() & direction) != 0) result.add(instance(info));
        }
        return result;
    }

    private static Handler instance(WaspHandlerInfo info) {
        WaspHandlerInfoImpl impl = (WaspHandlerInfoImpl) info;
        synchronized (impl) {
            if (impl.getHandlerInstance() == null) {
                try {
                    impl.setHandlerInstance((Handler) impl.getHandlerClass().getDeclaredConstructor().newInstance());
                } catch (Exception e) {
                    throw new JAXRPCException("Cannot make the handler " + impl.getHandlerClass().getName(), e);
                }
            }
            impl.initHandler();
            return impl.getHandlerInstance();
        }
    }

    private static class Chain implements HandlerChainRepresentation {
        private final List handlers = new ArrayList();

        public synchronized int getHandlersCount() {
            return handlers.size();
        }

        public synchronized WaspHandlerInfo getHandler(int index) {
            return (WaspHandlerInfo) handlers.get(index);
        }

        public synchronized void registerHandler(WaspHandlerInfo handler, int index) {
            handlers.add(index, handler);
        }

        public synchronized void registerHandler(WaspHandlerInfo handler) {
            handlers.add(handler);
        }

        synchronized List snapshot() {
            return new ArrayList(handlers);
        }
    }
}
