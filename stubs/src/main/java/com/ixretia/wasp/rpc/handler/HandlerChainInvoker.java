// Stand-in for the engine's invoker of JAX-RPC handler chains on the server: runs the named chain of the
// HandlerRepository (Context "wasp.core.jaxrpc_handler_repository") on a call's message context.
package com.ixretia.wasp.rpc.handler;

import java.util.List;

import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.garnetor.wasp.Context;
import org.ixretia.wasp.handler.HandlerRepository;

public class HandlerChainInvoker {
    public static final int OK = 1;
    public static final int STOP = 2;
    public static final int FAULT = 3;

    /** The outcome of running a chain: OK, STOP (a handler returned false) or FAULT (with its exception). */
    public static class State {
        public int statusCode;
        public Throwable thrownException;

        State(int statusCode, Throwable thrownException) {
            this.statusCode = statusCode;
            this.thrownException = thrownException;
        }
    }

    private static final HandlerChainInvoker server = new HandlerChainInvoker();

    public static HandlerChainInvoker getServerChainInvoker() {
        return server;
    }

    public State processInput(SOAPMessageContext context, String handlersID) {
        return processInput(context, handlersID, 0, -1);
    }

    /** Runs handleRequest of the chain's incoming handlers from position from up to to (-1: to the end). */
    public State processInput(SOAPMessageContext context, String handlersID, int from, int to) {
        return run(context, handlersID, from, to, 0);
    }

    public State processOutput(SOAPMessageContext context, String handlersID) {
        return processOutput(context, handlersID, 0, -1);
    }

    public State processOutput(SOAPMessageContext context, String handlersID, int from, int to) {
        return run(context, handlersID, from, to, 1);
    }

    public State processFault(SOAPMessageContext context, String handlersID) {
        return processFault(context, handlersID, 0, -1);
    }

    public State processFault(SOAPMessageContext context, String handlersID, int from, int to) {
        return run(context, handlersID, from, to, 2);
    }

    /** kind 0: handleRequest of incoming handlers, 1: handleResponse, 2: handleFault of outgoing handlers. */
    private State run(SOAPMessageContext context, String handlersID, int from, int to, int kind) {
        HandlerRepository repository = (HandlerRepository) Context.getInstance("wasp.core.jaxrpc_handler_repository");
        if (repository == null || handlersID == null) return new State(OK, null);
        List handlers = HandlerRepository.handlers(repository.getHandlerChain(handlersID), kind == 0);
        int end = to < 0 || to > handlers.size() ? handlers.size() : to;
        try {
            for (int i = Math.max(from, 0); i < end; i++) {
                Handler handler = (Handler) handlers.get(i);
                boolean go = kind == 0 ? handler.handleRequest(context)
                    : kind == 1 ? handler.handleResponse(context) : handler.handleFault(context);
                if (!go) return new State(STOP, null);
            }
            return new State(OK, null);
        } catch (Throwable t) {
            return new State(FAULT, t);
        }
    }
}
