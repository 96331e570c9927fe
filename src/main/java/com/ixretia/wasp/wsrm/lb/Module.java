/*
 * Module lifecycle wiring for the load-balancing cookie handler. load publishes the module
 * instance under CONTEXT_KEY. init fills the static stores and registries that Handler reads, then
 * inserts one Handler entry into the default server and client handler chains. If any store or
 * registry is missing, init logs an error and returns before registering, so the handler never
 * runs. destroy nulls the shared fields.
 */
package com.ixretia.wasp.wsrm.lb;

import com.garnetor.wasp.InitialReferencesRegistrar;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.logging.Category;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.handler.WaspHandlerInfo;
import org.ixretia.wasp.wsrm.feb2005.sequence.IInputSequenceRegistry;
import org.ixretia.wasp.wsrm.feb2005.sequence.IOutputSequenceRegistry;
import org.ixretia.wasp.wsrm.sequence.RegistryFactory;
import org.ixretia.wasp.wsrm.store.InputSequenceStore;
import org.ixretia.wasp.wsrm.store.OutputSequenceStore;
import org.ixretia.wasp.wsrm.store.SequenceStore;

public class Module implements org.garnetor.wasp.Module {

    private static Category log = Category.getCategory(Module.class.getName());

    public static final String CONTEXT_KEY = "com.ixretia.wasp.wrsm.lb.handler";

    /**
     * These package-private statics are shared with Handler in the same package. They stay null
     * until init reaches them and are reset to null by destroy.
     */
    static SequenceStore inputStore;
    static SequenceStore outputStore;
    static IOutputSequenceRegistry outputRegistry;
    static IInputSequenceRegistry inputRegistry;

    public void load(Configurable config) throws WaspInternalException {
        InitialReferencesRegistrar.addInitialReference(CONTEXT_KEY, this);
    }

    public void init() throws WaspInternalException {
        outputStore = (OutputSequenceStore) Context.getInstance(OutputSequenceStore.class);
        // Each early return skips handler registration entirely. Fields assigned before the
        // failing lookup keep their values.
        if (outputStore == null) {
            log.error("Output persistent sequence store not found/loaded. Cluster handler will not work!");
            return;
        }

        inputStore = (InputSequenceStore) Context.getInstance(InputSequenceStore.class);
        if (inputStore == null) {
            log.error("Input persistent sequence store not found/loaded. Cluster handler will not work!");
            return;
        }

        final RegistryFactory factory = RegistryFactory.getInstance();
        inputRegistry = (IInputSequenceRegistry)factory.getInputSequenceRegistry();
        if (inputRegistry == null) {
            log.error("Input sequence registry not found/loaded. Cluster handler will not work!");
            return;
        }

        outputRegistry = (IOutputSequenceRegistry)factory.getOutputSequenceRegistry();
        if (outputRegistry == null) {
            log.error("Output sequence registry not found/loaded. Cluster handler will not work!");
            return;
        }

        // The array is empty, so the handler info is created with no SOAP header QNames declared.
        final QName[] handlerHeaders = new QName[] {
        };
        // Setting DIRECTION_ALL makes one instance cover both input and output, which the
        // direction masks in the register helpers below compare against.
        WaspHandlerInfo handlerIn = WaspHandlerInfo
                .create(Handler.class, handlerHeaders);
        // handle both directions on client and server side
        handlerIn.setDirection(WaspHandlerInfo.DIRECTION_ALL);

        HandlerRepository hr = (HandlerRepository)Context
                .getInstance("wasp.core.jaxrpc_handler_repository");
        HandlerRepository.HandlerChainRepresentation serverChain = hr
                .getHandlerChain("DefaultServerHandlers");
        // register this handler before the WSRM handler on the server chain
        // and after it on the client chain
        registerBeforeWsrmHandler(serverChain, handlerIn);
        HandlerRepository.HandlerChainRepresentation clientChain = hr
                .getHandlerChain("DefaultClientHandlers");
        registerAfterWsrmHandler(clientChain, handlerIn);
    }
    
    public void destroy() {
        outputStore = null;
        inputStore = null;
        outputRegistry = null;
        inputRegistry = null;
    }
    
    private static void registerBeforeWsrmHandler(final HandlerRepository.HandlerChainRepresentation chain, final WaspHandlerInfo handler) {
        final int direction = handler.getDirection();
        // The forward scan stops at the first handler whose direction bits overlap (nonzero AND)
        // and whose class is the WSRM Handler. Inserting at that index shifts it one later, e.g.
        // [A, WSRM, B] becomes [A, this, WSRM, B].
        for (int i=0; i<chain.getHandlersCount(); i++) {
            if ((chain.getHandler(i).getDirection() & direction) != 0) {
                if (chain.getHandler(i).getHandlerClass().equals(com.ixretia.wasp.wsrm.feb2005.Handler.class)) {
                    chain.registerHandler(handler, i /* before this */);
                    return;
                }
            }
        }
        // if not found, register this handler to be the first one
        chain.registerHandler(handler, 0);
    }
    
    private static void registerAfterWsrmHandler (final HandlerRepository.HandlerChainRepresentation chain, final WaspHandlerInfo handler) {
        final int direction = handler.getDirection();
        // The backward scan finds the last matching WSRM handler and inserts at i+1, e.g. [A,
        // WSRM, B] becomes [A, WSRM, this, B]. With no match, the handler is appended at the end.
        for (int i=chain.getHandlersCount()-1; i>=0; i--) {
            if ((chain.getHandler(i).getDirection() & direction) != 0) {
                if (chain.getHandler(i).getHandlerClass().equals(com.ixretia.wasp.wsrm.feb2005.Handler.class)) {
                    chain.registerHandler(handler, i+1 /* after this */);
                    return;
                }
            }
        }
        // if not found, register this handler to be the last one
        chain.registerHandler(handler);
    }    
}
