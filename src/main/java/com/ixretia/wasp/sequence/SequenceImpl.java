/*
 * Keeps the state of one sequence, identified by its id and direction. A sequence is either
 * created new or rebuilt from a persistent store record, and can be bound to a processing through
 * the static registry. The setters for provider name, state and expiry notify the registry and
 * then call registry.update. For that reason setRegistry must run before any sequence is bound or
 * changed. As a transaction resource, begin snapshots some fields, rollback restores them and
 * commit discards the snapshot, and the provider data receives the same three calls. The
 * ReentrantLock behind lock and unlock is separate from this transaction handling.
 */
package com.ixretia.wasp.sequence;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.PersistentSequenceStore;
import org.ixretia.wasp.sequence.SequenceException;
import org.ixretia.wasp.sequence.SequenceProviderData;
import org.ixretia.wasp.transaction.Resource;
import org.ixretia.wasp.webservice.Processing;
import org.ixretia.wasp.webservice.ServiceEndpoint;

/**
 * A sequence of the registry. It joins the registry's transactions as a resource: a rollback puts
 * back the state it had when the transaction began. Changes go to the persistent store through the
 * registry.
 */
class SequenceImpl implements ISequence, Resource {
    /**
     * Shared by every sequence. bind and each setter use it.
     */
    private static SequenceRegistryImpl registry;

    private final String id;
    private final boolean output;
    private Processing processing;
    /**
     * -1 means no processing is registered yet. bind replaces it with the id the registry returns.
     */
    private long processingId = -1;
    private String endpointPath;
    private String providerName;
    private State state = State.ACTIVE;
    /** A new sequence does not expire until a provider sets a time. */
    private Date expires = new Date(Long.MAX_VALUE);
    private boolean expired;
    private boolean explicitConfirmation;
    private long length;
    private long currentLength;
    private boolean lastMessage;
    private SequenceProviderData providerData = new SequenceProviderData();
    private boolean active;
    /**
     * Snapshot made by begin, in the order providerName, state, expires, active. It is null
     * outside a transaction, and rollback reads it back by these same indexes.
     */
    private Object[] saved;
    private final ReentrantLock lock = new ReentrantLock();

    static void setRegistry(SequenceRegistryImpl sequenceRegistry) {
        registry = sequenceRegistry;
    }

    SequenceImpl(String id, boolean output, Processing processing) throws SequenceException {
        this.id = id;
        this.output = output;
        bind(processing);
    }

    /** The sequence as the store holds it, bound to the processing when one is given. */
    SequenceImpl(PersistentSequenceStore.SequenceData data, Processing processing) throws SequenceException {
        this.id = data.getIdPK();
        this.output = data.isOutputPK();
        this.processingId = data.getProcessingId();
        this.endpointPath = data.getEndpointPath();
        this.providerName = data.getProviderName();
        this.state = State.fromValue(data.getState());
        // The expiry is rebuilt as a Date from the stored millisecond value.
        this.expires = new Date(data.getExpires());
        this.expired = data.isExpired();
        this.explicitConfirmation = data.isExplicitConfirmation();
        this.length = data.getLength();
        this.currentLength = data.getCurrentLength();
        this.lastMessage = data.isLastMessage();
        // Metadata of any other type is ignored, and the empty SequenceProviderData created at
        // construction stays in place.
        if (data.getProviderMetadata() instanceof SequenceProviderData) {
            this.providerData = (SequenceProviderData) data.getProviderMetadata();
        }
        // Binding runs last, so a given processing overrides the stored processingId and, for a
        // ServiceEndpoint, the stored endpoint path.
        bind(processing);
    }

    private void bind(Processing processing) throws SequenceException {
        // A null processing leaves processingId and endpointPath unchanged: -1 and null for a new
        // sequence, the stored values for a restored one.
        if (processing == null) {
            return;
        }
        this.processing = processing;
        this.processingId = registry.registerSequenceForProcessing(processing);
        if (processing instanceof ServiceEndpoint) {
            this.endpointPath = ((ServiceEndpoint) processing).getPath();
        }
    }

    public String getID() {
        return id;
    }

    public boolean isOutput() {
        return output;
    }

    public Processing getProcessing() {
        return processing;
    }

    public long getProcessingId() {
        return processingId;
    }

    public String getEndpointPath() {
        return endpointPath;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) throws SequenceException {
        this.providerName = providerName;
        registry.update(this);
    }

    public State getState() {
        return state;
    }

    /** Changes the state, tells the listeners of the sequence's processing and stores it. */
    public void setState(State newState, SequenceException reason) throws SequenceException {
        // The old state is captured before it is overwritten, so the registry is told both the old
        // and the new state.
        State oldState = state;
        state = newState;
        registry.onSetState(this, oldState, newState, reason);
        registry.update(this);
    }

    public Date getExpires() {
        return expires;
    }

    /** Sets the expiry time, moves the sequence in the expiration queue and stores it. */
    public void setExpires(Date expires) throws SequenceException {
        this.expires = expires;
        // The expiration queue learns the new time before the sequence is stored.
        registry.onSetExpires(this);
        registry.update(this);
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isExplicitConfirmation() {
        return explicitConfirmation;
    }

    public long getLength() {
        return length;
    }

    public long getCurrentLength() {
        return currentLength;
    }

    public boolean isLastMessage() {
        return lastMessage;
    }

    public Serializable getProviderData() {
        return providerData;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    public void release() {
        // Only the active flag is cleared; the state and any transaction snapshot are left as they
        // are.
        active = false;
    }

    public void begin() {
        // length, currentLength, lastMessage, expired and the processing binding are not saved, so
        // a rollback does not restore them.
        saved = new Object[] {providerName, state, expires, Boolean.valueOf(active)};
        providerData.begin();
    }

    public void commit() {
        saved = null;
        providerData.commit();
    }

    public void rollback() {
        // Without a prior begin, or after a commit, no field is restored, but the provider data is
        // still rolled back.
        if (saved != null) {
            providerName = (String) saved[0];
            state = (State) saved[1];
            expires = (Date) saved[2];
            active = ((Boolean) saved[3]).booleanValue();
            saved = null;
        }
        providerData.rollback();
    }

    public String toString() {
        // Gives the direction, the id and the state in parentheses.
        return (output ? "output" : "input") + " sequence " + id + " (" + state + ")";
    }
}
