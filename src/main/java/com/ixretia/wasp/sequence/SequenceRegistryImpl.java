/*
 * Keeps the registry of reliable-messaging sequences. Live SequenceImpl objects are held in a
 * static SequenceCache, records are saved through a PersistentSequenceStore fetched from Context
 * during init, and protocol work goes to Provider objects keyed by service URI. The lifecycle runs
 * in order: load publishes this registry and installs a temporary listener that queues endpoints
 * published early, then init swaps in this instance as the Registry listener, replays the queue,
 * and starts the expiration queue once a provider exists. Reads and changes run through
 * invocationTemplate, which wraps Template.invoke with the cache as resource. Publishing an
 * endpoint loads its stored sequences, unpublishing blocks and drops them, and ProcessingHelper
 * tracks processing ids, sequence counts and listeners.
 */
package com.ixretia.wasp.sequence;

import com.garnetor.debug.Category;
import com.garnetor.util.UUID;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.ISequenceRegistry;
import org.ixretia.wasp.sequence.PersistentSequenceStore;
import org.ixretia.wasp.sequence.PersistentStoreException;
import org.ixretia.wasp.sequence.Provider;
import org.ixretia.wasp.sequence.Sequence;
import org.ixretia.wasp.sequence.SequenceException;
import org.ixretia.wasp.sequence.SequenceListener;
import org.ixretia.wasp.sequence.SequenceQueue;
import org.ixretia.wasp.transaction.CompletionException;
import org.ixretia.wasp.transaction.PropagationContext;
import org.ixretia.wasp.transaction.ResourceOperationException;
import org.ixretia.wasp.transaction.Template;
import org.ixretia.wasp.webservice.IServiceEndpointListener;
import org.ixretia.wasp.webservice.Processing;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceEndpoint;

/**
 * Providers, cache, store and expiration queue are static, so every instance shares them, and
 * destroy resets them for all instances.
 */
public class SequenceRegistryImpl implements Module, ISequenceRegistry,
        IServiceEndpointListener {

    // ** Attributes **
    // ** static
    private static final Category log = Category
            .getCategory(SequenceRegistryImpl.class.getName());

    /**
     * Maps the service URI given to addProvider to its Provider. Other code looks providers up by
     * sequence.getProviderName(), so a sequence's provider name must equal the URI it was
     * registered under. Writers and cloneProviders lock on the map itself.
     */
    private static final Map providers = new HashMap();

    /**
     * Created lazily by startExpirationThreadOnce, and only once a store and at least one provider
     * exist. It stays null until then and is set back to null by destroy. createSequence and
     * onSetExpires call it directly.
     */
    private static SequenceQueue expirationQueue;

    /**
     * Also handed to Template.invoke as the transactional resource in invocationTemplate, so cache
     * operations take part in each invocation.
     */
    private static final SequenceCache sequenceCache = new SequenceCache();

    /**
     * Resolved in init from Context. It stays null when no store is registered, and then the
     * registry never listens for endpoints.
     */
    private static PersistentSequenceStore persistentStore;

    // ** instance
    /**
     * Here are ServiceEndpoints which were published during when module was
     * processing the load phase. We need to hold them until init phase, where
     * persistent store be available. Type: LinkedList(ServiceEndpoint)
     */
    private List publishedServices = new LinkedList();

    /**
     * Here is temporaly stored reference to an instance of the Registry
     * listener, which listens for published services in the load phase. After
     * that phase it is not used any more.
     */
    private IServiceEndpointListener endpointListener = new IServiceEndpointListener() {
        public void onPublish(ServiceEndpoint endpoint) {
            // do nothing
        }

        public void onUnpublish(ServiceEndpoint endpoint) {
            // do nothing
        }

        public void onPublishDone(ServiceEndpoint endpoint) {
            // Here this is the anonymous listener, the same object endpointListener refers to, so
            // this is the monitor init holds while replaying and clearing publishedServices; an
            // add cannot interleave with that iteration.
            synchronized (this) {
                publishedServices.add(endpoint);
            }
        }
    };

    /**
     * Shared empty result of getSequences when the store finds nothing, so no array is allocated
     * for a miss.
     */
    private static final ISequence[] NO_ISEQUENCE = new ISequence[0];

    /**
     * A single static helper whose maps are static as well, so processing ids and listeners are
     * shared by all registry instances.
     */
    private static final ProcessingHelper processingHelper = new ProcessingHelper();

    // ** Methods **
    public void load(Configurable config) throws WaspInternalException {
        // Makes this instance reachable under the ISequenceRegistry name and gives SequenceImpl
        // its back-reference; the config argument is not read.
        InitialReferencesRegistrar.addInitialReference(
                ISequenceRegistry.class.getName(),
                this);
        SequenceImpl.setRegistry(this);

        // set Registry listener to receive published services
        synchronized (endpointListener) {
            // Only the queuing listener is registered at this point, because the store is not
            // resolved until init.
            Registry.addListener(endpointListener);
        }
    }

    /**
     * Must follow load, since it replays endpoints the load-phase listener queued and removes that
     * listener.
     */
    public void init() throws WaspInternalException {

        // The lookup runs only while the field is null, so after destroy a new init looks the
        // store up again.
        if (persistentStore == null) {
            if (Context.isRegistered(PersistentSequenceStore.class)) { // on the
                // server
                persistentStore = (PersistentSequenceStore) Context
                        .getInstance(PersistentSequenceStore.class);
            } else {
                persistentStore = null;
            }
        }
        // Without a store, this instance is never added as Registry listener, queued endpoints are
        // not replayed and the expiration queue is not started here.
        if (persistentStore == null) {
            log
                    .info("Persistent sequence store not found/loaded. Sequence API will not work!");
        } else {

            // init duty on listeners
            // !! start here with the onPublishDone methods
            // this is done to make sure, that the Stores here activated and
            // really initialized and we care about it.
            synchronized (endpointListener) {

                // Start register this listener to catch further publish event
                // along with all other registered listeners.
                Registry.addListener(this);

                // The next step is call onPublishDone for all already
                // published endpoints as if they were published now.
                for (Iterator it = publishedServices.iterator(); it.hasNext();) {
                    ServiceEndpoint endpoint = (ServiceEndpoint) it.next();
                    // onPublishDone returns at once when no provider is registered, so endpoints
                    // replayed before any provider is installed load nothing and are still dropped
                    // by the clear below.
                    onPublishDone(endpoint);
                }
                publishedServices.clear();

                // Stop using the temporal listener and release resources
                Registry.removeListener(endpointListener);
            }

            // start expiration queue if providers already installed
            synchronized (providers) {
                // If no provider is present yet, addProvider starts the queue later, because the
                // store is set by then.
                if (!providers.isEmpty()) {
                    startExpirationThreadOnce();
                }
            }
        }
    }

    /**
     * Undoes init and load state: the listener is removed only when init registered it, which
     * happens only with a store, and the queue is stopped and nulled so a later init or
     * addProvider builds a fresh one.
     */
    public void destroy() {
        if (persistentStore != null) {
            Registry.removeListener(this);
        }
        providers.clear();
        sequenceCache.clear();
        processingHelper.clear();
        if (expirationQueue != null) {
            expirationQueue.stop();
            expirationQueue = null;
        }
        persistentStore = null;
    }

    // access
    public ISequence createSequence(
            final String id,
            final boolean uniqueID,
            final Processing processing,
            final boolean output) throws SequenceException {
        // Creation needs at least one provider, because providers receive onCreate inside the
        // transaction below.
        if (providers.size() == 0) {
            throw new IllegalStateException(
                    "No Sequence API provider installed, can not create sequence!");
        }
        // For a caller-chosen id the existing-sequence check is an exact cache-then-store lookup,
        // done in its own invocation before the creating one.
        if (!uniqueID) {
            // check if this sequence doesn't already exists
            Sequence seq = getSequence(id, false, processing, output);
            if (seq != null) {
                throw new SequenceException(
                        "Can not create sequence which already exists (id = "
                                + seq.getID() + ")");
            }
        }
        final String sequenceID;
        if (uniqueID) {
            String uuid = UUID.uuidgen();
            // The UUID is appended with no separator: id "abc" with uuid u gives "abcu", and a
            // null id gives "urn:" followed by u.
            sequenceID = id == null ? ("urn:" + uuid) : (id + uuid);
        } else {
            sequenceID = id;
        }

        final SequenceImpl sequence = new SequenceImpl(sequenceID, output,
                processing);

        // The worker runs inside one Template invocation; the listener below is told the outcome
        // after completion.
        invocationTemplate(null, new Worker() {
            public Object work() throws SequenceException {
                try {
                    // Enlists the expiration queue's resource and the new sequence so their
                    // changes are part of this invocation's transaction.
                    Template.registerNewResource(SequenceQueueImpl.getResource());
                    Template.registerNewResource(sequence);
                    // register expiration timeout
                    Date expiration = sequence.getExpires();
                    // The queue key is the negated expiration time in milliseconds, so an expiry
                    // at 1000 ms gets key -1000; onSetExpires updates with the same form.
                    expirationQueue.insert(sequence, -expiration.getTime());

                    // Iterates a snapshot so provider callbacks run without holding the providers
                    // lock, and add or remove calls meanwhile cannot disturb the iteration.
                    for (Iterator it = cloneProviders().entrySet().iterator(); it
                            .hasNext();) {
                        Map.Entry entry = (Map.Entry) it.next();
                        Provider provider = (Provider) entry.getValue();
                        provider.onCreate(sequence);
                    }

                    // The store insert and cache put come only after every provider accepted
                    // onCreate; any exception leaves the sequence inactive and uncached.
                    storeNewSequence(sequence);

                    sequence.setActive(true);
                } catch (ResourceOperationException ex) {
                    throw new SequenceException(ex);
                }
                return null;
            }
        }, new PropagationContext.TransactionListener() {
            public void beforeCompletion(PropagationContext context) {
            }

            public void afterCompletion(PropagationContext context, int status) {
                // 0 means the transaction completed successfully
                if (status == 0) {
                    // Listeners are resolved through getCloneListenersForProcessing, so for a
                    // client endpoint they come from its async client.
                    Iterator it = getCloneListenersForProcessing(processing);
                    if (it != null) {
                        while (it.hasNext()) {
                            SequenceListener l = (SequenceListener) it.next();
                            l.onCreate(sequence);
                        }
                    }
                }
            }
        });

        return sequence;
    }

    /**
     * The store insert comes first, so a failed insert leaves nothing in the cache; the store
     * exception is rethrown unchanged.
     */
    private void storeNewSequence(SequenceImpl sequence)
            throws ResourceOperationException {
        try {
            persistentStore.insertSequence(sequence);
        } catch (PersistentStoreException ex) {
            throw ex;
        }
        sequenceCache.put(sequence);
    }

    public ISequence getSequence(final String id, final boolean output)
            throws SequenceException {
        // Exact lookup with no processing; a sequence loaded from the store by this call is built
        // with a null processing.
        return getSequence(id, output, null);
    }

    /**
     * A cache hit returns the cached object with its existing processing; only a miss builds a new
     * SequenceImpl bound to the given processing.
     */
    private SequenceImpl getSequence(final String id, final boolean output,
            final Processing processing) throws SequenceException {
        return (SequenceImpl) invocationTemplate(null, new Worker() {
            public Object work() throws SequenceException {
                SequenceImpl sequence = sequenceCache.get(id, output);
                if (sequence == null) {
                    sequence = getSequenceFromStore(id, output, processing);
                }
                return sequence;
            }
        }, null);
    }

    /**
     * Returns null when the store has no record; otherwise the record is wrapped and cached. It
     * does not consult the cache itself, so callers use it after a cache miss.
     */
    private SequenceImpl getSequenceFromStore(final String id, final boolean output, final Processing processing)
            throws SequenceException {
        return (SequenceImpl) invocationTemplate(null, new Worker() {
            public Object work() throws SequenceException {
                PersistentSequenceStore.SequenceData sd = null;
                try {
                    sd = persistentStore.getSequence(id, output);
                } catch (PersistentStoreException ex) {
                    throw new SequenceException(ex);
                }
                if (sd == null) {
                    return null;
                }
                SequenceImpl sequence = new SequenceImpl(sd, processing);
                sequenceCache.put(sequence);
                return sequence;
            }
        }, null);
    }

    /**
     * Reuses the cached instance for the record's id and direction, so repeated store queries hand
     * back the same object instead of a second copy.
     */
    private SequenceImpl getOrCreateSequence(
            final PersistentSequenceStore.SequenceData seq,
            final Processing processing) throws SequenceException {
        SequenceImpl sequneceImpl = sequenceCache.get(seq.getIdPK(), seq
                .isOutputPK());
        if (sequneceImpl == null) {
            sequneceImpl = new SequenceImpl(seq, processing);
            sequenceCache.put(sequneceImpl);
        }
        return sequneceImpl;
    }

    /**
     * With matchID set, the store's findSequence does the matching instead of an exact cache-first
     * lookup, and the found record is then resolved against the cache.
     */
    public ISequence getSequence(final String id, final boolean matchID,
            final Processing processing, final boolean output)
            throws SequenceException {
        SequenceImpl sequence;
        if (!matchID) {
            sequence = getSequence(id, output, processing);
        } else {
            sequence = (SequenceImpl) invocationTemplate(null, new Worker() {
                public Object work() throws SequenceException {
                    PersistentSequenceStore.SequenceData seq = null;
                    try {
                        seq = persistentStore.findSequence(id, output);
                    } catch (PersistentStoreException ex) {
                        throw new SequenceException(ex);
                    }
                    if (seq == null) {
                        return null;
                    }
                    return getOrCreateSequence(seq, processing);
                }
            }, null);
        }
        return sequence;
    }

    /**
     * Returns every output sequence the store matches for id, or an empty array when none match.
     */
    public ISequence[] getOutputSequences(String id, Processing processing) throws SequenceException {
        return getSequences(id, processing, true);
    }

    /**
     * Get-or-create runs inside one outer invocation, with the nested lookups and creation as
     * inner invocations; the provider name is set only on a newly created sequence, and an
     * existing one keeps its own.
     */
    public final ISequence getAndCreateSequence(final String sequenceId,
            final Processing processing, final String providerName,
            final boolean output) throws SequenceException {
        ISequence destinationSequence = (ISequence) invocationTemplate(
            null,
            new Worker() {
                public Object work() throws SequenceException {
                    ISequence destinationSequence = getSequence(
                            sequenceId,
                            false,
                            processing,
                            output);
                    if (destinationSequence == null) {
                        destinationSequence = createSequence(
                                sequenceId,
                                false,
                                processing,
                                output);
                        destinationSequence
                                .setProviderName(providerName);
                    }
                    return destinationSequence;
                }
            },
            null);
        return destinationSequence;
    }

    /**
     * Registering under an existing URI replaces that provider. With the store already resolved
     * the expiration queue starts here; otherwise init starts it.
     */
    public void addProvider(String serviceURI, Provider listener) {
        synchronized (providers) {
            providers.put(serviceURI, listener);
            if (persistentStore != null) {
                startExpirationThreadOnce();
            }
        }
    }

    /**
     * Removal does not stop the expiration queue, and sequences naming this provider then find
     * none in lookups by name.
     */
    public void removeProvider(String serviceURI) {
        synchronized (providers) {
            providers.remove(serviceURI);
        }
    }

    /**
     * A shallow copy taken under the lock: the Provider references are shared, only the map is
     * new.
     */
    private static Map cloneProviders() {
        synchronized (providers) {
            return (Map) ((HashMap) providers).clone();
        }
    }

    /**
     * Called for each published endpoint and for the endpoints replayed by init. It loads the
     * endpoint's stored input then output sequences into the cache, bound to the endpoint as their
     * processing.
     */
    public void onPublishDone(final ServiceEndpoint serviceEndpoint) {
        // do this only if we have a provider
        if (providers.size() == 0) {
            return;
        }

        final String endpointPath = serviceEndpoint.getPath();
        try {
            invocationTemplate(new Worker() {
                private void unblockSequences(boolean output)
                        throws SequenceException {
                    String[] sequenceIDs = null;
                    try {
                        sequenceIDs = persistentStore.findSequenceIDs(endpointPath, output);
                    } catch (PersistentStoreException ex) {
                        log
                                .error(
                                        "An exception while finding sequences, no sequence has been loaded, not processed messages may remain blocked.",
                                        ex);
                        // Rethrowing ends the worker, so a failure on the input pass skips the
                        // output pass, and the outer catch logs again with the endpoint path.
                        throw new SequenceException(ex);
                    }
                    
                    for (int i = 0; i < sequenceIDs.length; i++) {
                        String seqId = sequenceIDs[i];
                        // The result is ignored; the call only brings the sequence into the cache
                        // with serviceEndpoint as its processing.
                        SequenceRegistryImpl.this.getSequence(
                                seqId,
                                output,
                                serviceEndpoint);
                    }
                }

                public Object work() throws SequenceException {
                    unblockSequences(false);
                    unblockSequences(true);
                    return null;
                }
            });
        } catch (SequenceException ex) {
            log.error("An exception during unblocking the input sequences of the service at " + endpointPath + " not processed sequences may remain blocked.", ex);
        }
    }

    /**
     * Nothing is needed at publish start; stored sequences are loaded in onPublishDone once
     * publishing is done.
     */
    public void onPublish(ServiceEndpoint serviceEndpoint) throws PublishException {
    }

    /**
     * Store lookup failures are logged and end the method quietly, unlike the unblocking path,
     * which throws.
     */
    private void blockSequences(ServiceEndpoint serviceEndpoint, boolean output) throws SequenceException {
        String endpointPath = serviceEndpoint.getPath();
        String[] sequenceIDs = null;
        try {
            sequenceIDs = persistentStore.findSequenceIDs(endpointPath, output);
        } catch (PersistentStoreException ex) {
            log
                    .error(
                            "An exception while finding " + (output ? "out" : "in") + "put sequences, no sequence has been loaded, not processed messages may remain unblocked.",
                            ex);
            return;
        }
        for (int i = 0; i < sequenceIDs.length; i++) {
            String seqId = sequenceIDs[i];
            // A sequence not yet cached is loaded from the store bound to this endpoint, only so
            // that it can be blocked and released.
            ISequence sequence = getSequence(seqId, output, serviceEndpoint);
            if (sequence == null) {
                log.error((output ? "Out" : "In") + "put sequence "
                        + seqId
                        + "was not found, cannot be stopped!!");
                continue;
            }
            // A sequence that is missing or has no registered provider is skipped, so it is
            // neither removed nor uncounted for the endpoint.
            Provider provider = (Provider) providers.get(sequence.getProviderName());
            if (provider == null) {
                log.error("Provider "
                        + sequence.getProviderName()
                        + "is not registered, the "
                        + (output ? "out" : "in")
                        + "put sequence "
                        + seqId
                        + "cannot be stopped!!");
                continue;
            }

            // Blocking comes before removal; the checker in removeSequence then sees whether
            // blocking left the sequence expired.
            provider.blockSequence(sequence, true);

            removeSequence(sequence);
            // One decrement per sequence that got this far, matching one
            // registerSequenceForProcessing per loaded sequence.
            unregisterSequenceForProcessing(serviceEndpoint);
        }
    }

    /**
     * Input sequences are blocked before output ones, and a SequenceException is wrapped so the
     * Registry sees a PublishException.
     */
    public void onUnpublish(ServiceEndpoint serviceEndpoint) throws PublishException {
        if (providers.size() == 0) {
            return; // no provider installed
        }
        try {
            blockSequences(serviceEndpoint, false);
            blockSequences(serviceEndpoint, true);
        } catch (SequenceException ex) {
            throw new PublishException(ex);
        }
    }

    /**
     * Passes a checker that reports false for an expired sequence, plus a worker that drops the
     * sequence from the cache and calls release.
     */
    private final void removeSequence(final ISequence sequence) throws SequenceException {
        invocationTemplate(
            new Checker() {
                public boolean check() {
                    //the provider blocks the sequence, so it may be expired by now
                    return !sequence.isExpired();
                }
            },
            new Worker() {
                public Object work() throws SequenceException {
                    sequenceCache.remove(sequence);
                    sequence.release();
                    return null;
                }
            },
            null);
    }

    /**
     * Package-level hook for SequenceImpl that writes straight to the store, with no
     * invocationTemplate and no change to the cache.
     */
    void update(SequenceImpl sequence) throws SequenceException {
        // write attributes to persistent store
        try {
            persistentStore.updateSequence(sequence);
        } catch (PersistentStoreException ex) {
            throw new SequenceException(ex);
        }
    }

    /**
     * The confirmation is ignored when the sequence's provider is not registered.
     */
    void onMessageConfirmation(ISequence sequence, long messageNumber)
            throws ResourceOperationException, SequenceException {
        Provider provider = (Provider) providers.get(sequence.getProviderName());
        if (provider != null) {
            provider.onMessageConfirmation(sequence, messageNumber);
        }
    }

    /**
     * newState values 1, 2 and 3 map to delivered, complete and broken; for value 2 each listener
     * gets onComplete(sequence, oldState). Any other value returns on the first listener, so no
     * listener is told, and ex is passed only on the broken event, which carries no sequence.
     */
    void onSetState(ISequence sequence, Sequence.State oldState,
            Sequence.State newState, SequenceException ex)
            throws SequenceException {
        int state = newState.getValue();
        Iterator it = getCloneListenersForProcessing(sequence.getProcessing());
        if (it != null) {
            while (it.hasNext()) {
                SequenceListener l = (SequenceListener) it.next();
    
                switch (state) {
                    case 1:
                        l.onDelivered(sequence, oldState);
                        break;
                    case 2:
                     	l.onComplete(sequence, oldState);
                        break;
                    case 3:
                    	l.onBroken(ex, oldState);
                    	break;
                    default:
                        return; //this shouldn't happen anyway
                }
            }
        }
    }

    /**
     * Every registered provider is told, not only the sequence's own, and a snapshot is iterated
     * as in createSequence.
     */
    void onBroken(String sequenceId, boolean output) throws SequenceException {
        for (Iterator it = cloneProviders().entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Provider provider = (Provider) entry.getValue();
            provider.onBroken(sequenceId, output);
        }
    }

    /**
     * For a ServiceEndpointImpl of type 1 the listener key becomes the entry stored under
     * "async.client" in its context data; if that entry is absent, the key becomes null.
     */
    private Iterator getCloneListenersForProcessing(Processing processing) {
        if (processing != null && (processing instanceof ServiceEndpointImpl)) {
            ServiceEndpointImpl se = (ServiceEndpointImpl) processing;
            // for client endpoints the listeners are registered on the async client
            if (se.getType() == 1) {
                processing = (ServiceClient) se.getContext().getContextData()
                        .get("async.client");
            }
        }
        return processingHelper.getListenersIteratorClone(processing);
    }

    void onSetExpires(ISequence sequence) throws SequenceException {
        Date expiration = sequence.getExpires();
        // Re-keys the sequence with the same negated-milliseconds form used when it was inserted.
        expirationQueue.update(sequence, -expiration.getTime());
    }

    /**
     * A null name gives null without a map lookup.
     */
    Provider getProvider(String providerName) {
        if (providerName == null) {
            return null;
        }
        return (Provider) providers.get(providerName);
    }

    /**
     * Each returned record goes through getOrCreateSequence, so already cached instances are
     * reused and only new ones get the given processing.
     */
    private ISequence[] getSequences(final String id, final Processing processing, final boolean output) throws SequenceException {
        return (ISequence[]) invocationTemplate(null, new Worker() {
            public Object work() throws SequenceException {
                ISequence[] sequences = NO_ISEQUENCE;
                List lsd = null;
                try {
                    lsd = persistentStore.findSequences(id, output);
                } catch (PersistentStoreException ex) {
                    throw new SequenceException(ex);
                }

                if (lsd != null && lsd.size() != 0) {
                    sequences = new ISequence[lsd.size()];
                    for (int i = 0; i < lsd.size(); i++) {
                        PersistentSequenceStore.SequenceData seq = (PersistentSequenceStore.SequenceData) lsd.get(i);
                        sequences[i] = getOrCreateSequence(seq, processing);
                    }
                }
                return sequences;
            }
        }, null);
    }

    /**
     * Both callers hold the providers lock, so two threads cannot both see null and build two
     * queues; both also ensure the store is set.
     */
    private void startExpirationThreadOnce() {
        if (expirationQueue == null) {
            expirationQueue = new SequenceQueueImpl(persistentStore, this,
                    "SequenceExpirationQueue");
            expirationQueue.start();
        }
    }

    /**
     * Besides the by-id expiry, a successful commit lowers the registered sequence count of the
     * sequence's processing by one.
     */
    protected void expire(final ISequence sequence) throws SequenceException {
        expire(sequence.getID(), sequence.isOutput(), new PropagationContext.TransactionListener() {
            public void beforeCompletion(PropagationContext context) {
            }

            public void afterCompletion(PropagationContext context, int status) {
                // 0 means the transaction completed successfully
                if (status == 0) {
                    unregisterSequenceForProcessing(sequence.getProcessing());
                }
            }
        });
    }

    /**
     * Expires by id only, without touching any processing's sequence count.
     */
    protected void expire(final String sequenceId, final boolean output) throws SequenceException {
        expire(sequenceId, output, null);
    }

    /**
     * Providers are told first, then the cache and the store record are removed, all in one
     * invocation; a store failure ends it with a SequenceException.
     */
    private void expire(final String sequenceId, final boolean output, PropagationContext.TransactionListener listener)
            throws SequenceException {
        invocationTemplate(null, new Worker() {
            public Object work() throws SequenceException {
                // notify provider
                onBroken(sequenceId, output);

                // remove from cache
                sequenceCache.remove(sequenceId, output);

                // remove from store
                try {
                    persistentStore.removeSequence(sequenceId, output);
                } catch (PersistentStoreException ex) {
                    throw new SequenceException(ex);
                }
                return null;
            }
        }, listener);
    }

    /**
     * The sequence stays locked for the lookup and the provider call, and the finally releases it
     * on early returns and exceptions too. A missing name or unregistered provider yields
     * NOT_PRESENT.
     */
    protected Sequence.MessageState getMessageState(ISequence sequence,
            long messageNumber) throws SequenceException {

        sequence.lock();
        try {
            String providerName = sequence.getProviderName();
            if (providerName == null) {
                return Sequence.MessageState.NOT_PRESENT;
            }
            Provider provider = (Provider) providers.get(providerName);
            if (provider == null) {
                return Sequence.MessageState.NOT_PRESENT;
            }
            return provider.getMessageState(sequence, messageNumber);

        } catch (ResourceOperationException ex) {
            throw new SequenceException(ex);
        } catch (CompletionException ex) {
            throw new SequenceException(ex);
        } finally {
            sequence.unlock();
        }
    }

    // ** implementation of template techniques **
    private interface Invoker extends Checker, Worker {
    }

    /**
     * All overloads end here. SequenceException and runtime exceptions pass through unchanged, and
     * any other exception is wrapped in a SequenceException.
     */
    public Object invocationTemplate(Checker checker, Worker worker,
            PropagationContext.TransactionListener listener) throws SequenceException {
        try {
            return Template.invoke(sequenceCache, checker, worker, listener);
        } catch (SequenceException ex) {
            throw ex;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SequenceException(ex);
        }
    }

    public Object invocationTemplate(Worker worker, PropagationContext.TransactionListener listener)
            throws SequenceException {
        return invocationTemplate(null, worker, listener);
    }

    public Object invocationTemplate(Worker worker) throws SequenceException {
        return invocationTemplate(null, worker, null);
    }

    /**
     * The invoker serves as both checker and worker of the same invocation.
     */
    public Object invocationTemplate(Invoker invoker, PropagationContext.TransactionListener listener)
            throws SequenceException {
        return invocationTemplate(invoker, invoker, listener);
    }

    public Object invocationTemplate(Invoker invoker)
            throws SequenceException {
        return invocationTemplate(invoker, invoker, null);
    }

    // ** public API getters
    public void addSequenceListener(SequenceListener sl, Processing processing) {
        processingHelper.addSequenceListener(sl, processing);
    }

    public void removeSequenceListener(SequenceListener sl, Processing processing) {
        processingHelper.removeSequenceListener(sl, processing);
    }

    public Processing getProcessing(long processingID) {
        return processingHelper.getProcessing(processingID);
    }

    public long registerSequenceForProcessing(Processing processing)
            throws SequenceException {
        // Each call raises the processing's sequence count by one and returns its id for
        // getProcessing; each call should be paired with one unregister.
        return processingHelper.registerSequenceForProcessing(processing);
    }

    public void unregisterSequenceForProcessing(Processing processing) {
        processingHelper.unregisterSequenceForProcessing(processing);
    }

    /**
     * Every method synchronizes on the one static helper instance, so all processing and listener
     * bookkeeping is serialized.
     */
    private static class ProcessingHelper {
        /**
         * Pairs a unique id with the number of sequences currently registered for one processing.
         */
        private static class ProcessingInfo {
            private long id;
            private long sequences;
            /**
             * The counter is never reset, not even by clear, so ids are not reused while the class
             * stays loaded.
             */
            private static long topOfIDs = 0;

            public ProcessingInfo() {
                synchronized (ProcessingInfo.class) {
                    // The class lock keeps ids unique across threads: the first info gets 0, the
                    // next 1.
                    id = topOfIDs++;
                }
                sequences = 0;
            }
            
            public long getId() {
                return id;
            }
            
            public long getSequences() {
                return sequences;
            }
            
            public long registerSequence() {
                return ++sequences;
            }
            
            public long unregisterSequence() {
                return --sequences;
            }
            
            public String toString() {
                return "ProcessingInfo, id: " + id + " registered for " + sequences + " sequences";
            }
        };


        // ** Attributes **
        // ** static
        private static final Map processingIDToProcessing = new HashMap();
        /**
         * Strong references, so a processing stays reachable while it has registered sequences.
         */
        private static final Map processingToProcessingInfo = new HashMap();
        /**
         * Weak keys let a processing's listener list disappear once nothing else references that
         * processing.
         */
        private static final Map sequenceListeners = new WeakHashMap();
        // ** Methods **

        // ** public API getters
        synchronized Processing getProcessing(long processingID) {
            // An id whose processing was forgotten after its last unregister returns null.
            return (Processing) processingIDToProcessing.get(new Long(processingID));
        }

        /**
         * Assigns a Sequence with the Processing. Each processings sequences
         * must be registered for Processing in order to get the proper ID of
         * the Processing.
         * 
         * @param processing
         *            The processing to which the sequence is registered
         * @return the ID of the Processing
         */
        synchronized long registerSequenceForProcessing(Processing processing)
                throws SequenceException {
            if (processing == null) {
                throw new SequenceException("Processing is null!!");
            }
            
            // Only the first registration creates an info and an id mapping. Registering twice
            // gives count 2 under the same id, and two unregisters bring it to 0 and remove both
            // mappings.
            ProcessingInfo processingInfo = (ProcessingInfo) processingToProcessingInfo.get(processing);
            if (processingInfo == null) {
                processingInfo = new ProcessingInfo();
                processingToProcessingInfo.put(processing, processingInfo);
                processingIDToProcessing.put(new Long(processingInfo.getId()),
                        processing);
            }
            processingInfo.registerSequence();
            return processingInfo.getId();
        }

        /**
         * Unregister a Sequence with the Processing. Sequences should be
         * unregistered whenever a Sequence ceases to be processed, (ends and no
         * further messages are expected ). When no sequence remains registered,
         * the Processing is forgotten.
         * 
         * @param processing
         *            The processing to which the sequence should be
         *            unregistered
         */
        synchronized void unregisterSequenceForProcessing(Processing processing) {
            ProcessingInfo processingInfo = (ProcessingInfo) processingToProcessingInfo.get(processing);
            // An unknown or already forgotten processing is ignored, so extra unregisters cannot
            // drive a count below zero.
            if (processingInfo == null) {
                return;
            }
            long sequences = processingInfo.unregisterSequence();
            if (sequences == 0) {
                processingToProcessingInfo.remove(processing);
                processingIDToProcessing.remove(new Long(processingInfo.getId()));
            }
        }

        /**
         * Adds a listener for sequence events on sequences related to a
         * processing. Listeners are kept in the order of their insertion;
         * a listener already present is not added again.
         * 
         * @param sl
         *            the SequenceListener to be added
         * @param processing
         *            the Processing
         */
        synchronized void addSequenceListener(SequenceListener sl,
                Processing processing) {
            // Also locks the map, while the other methods rely only on the helper's monitor.
            synchronized (sequenceListeners) {
                List lst = (List) sequenceListeners.get(processing);
                if (lst == null) {
                    lst = new LinkedList();
                    sequenceListeners.put(processing, lst);
                }
    
                // Duplicates are detected with equals, so the same listener is notified only once
                // per event.
                if (!lst.contains(sl))
                    lst.add(sl);
            }
        }

        /**
         * Removes a sequence listener from the given processing
         * 
         * @param sl
         *            the SequenceListener to be removed
         */
        synchronized void removeSequenceListener(SequenceListener sl,
                Processing processing) {
            List lst = (List) sequenceListeners.get(processing);
            if (lst != null) {
                lst.remove(sl);
                // An emptied list is dropped so getListenersIteratorClone returns null rather than
                // an empty iterator.
                if (lst.isEmpty()) {
                    sequenceListeners.remove(processing);
                }
            }
        }

        /**
         * Returns an iterator over a copy of the Sequence Listeners currently
         * associated with the given Processing, or null if there are none.
         */
        synchronized Iterator getListenersIteratorClone(Processing processing) {
            // The cast holds because addSequenceListener only creates LinkedLists. The shallow
            // clone lets callers iterate while listeners are added or removed.
            LinkedList lst = (LinkedList) sequenceListeners.get(processing);
            return lst == null ? null : ((List)lst.clone()).iterator();
        }

        /**
         * Clearing forgets all ids, counts and listeners but leaves the id counter as it is.
         */
        synchronized void clear() {
            processingIDToProcessing.clear();
            processingToProcessingInfo.clear();
            sequenceListeners.clear();
        }
    }
}
