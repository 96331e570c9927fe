/*
 * Exposes database-backed stores for reliable-messaging sequences, source messages and destination
 * messages as named initial references, and delays creating the underlying store singletons until
 * one is actually used. load creates five wrapper objects and registers them, several under two
 * names, so a lookup by either the sequence-package name or the wsrm.store interface name reaches
 * the same wrapper. Every store method on a wrapper first calls the outer lazyInit, which fetches
 * the three singletons once and installs them in all five wrappers. The management methods skip
 * this step and go to a per-wrapper management object instead. init lowers the transaction limit
 * to the connection pool size, destroy releases the singletons, and load has to run before any
 * wrapper method because lazyInit reads the wrapper fields it sets.
 */
package com.ixretia.wasp.persistentstore;

import com.garnetor.debug.Category;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.ixretia.database.config.ConfigHelper;
import com.ixretia.database.config.ConfigurationException;
import com.ixretia.database.config.DatabaseConfig;

import java.io.Externalizable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.garnetor.config.Configurable;
import org.garnetor.util.LongSet;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.PersistentSequenceStore;
import org.ixretia.wasp.sequence.PersistentStoreException;
import org.ixretia.wasp.sequence.management.PersistentSequenceStoreManagement;
import org.ixretia.wasp.sequence.messagestore.PersistentDestinationStore;
import org.ixretia.wasp.sequence.messagestore.PersistentMessageStore;
import org.ixretia.wasp.sequence.messagestore.PersistentSourceStore;
import org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement;
import org.ixretia.wasp.transaction.CurrentTransaction;
import org.ixretia.wasp.wsrm.store.DestinationMessageStore;
import org.ixretia.wasp.wsrm.store.InputSequenceStore;
import org.ixretia.wasp.wsrm.store.OutputSequenceStore;
import org.ixretia.wasp.wsrm.store.SequenceStore;
import org.ixretia.wasp.wsrm.store.SourceMessageStore;
import org.ixretia.wasp.wsrm.store.management.MessageStoreManagement;
import org.ixretia.wasp.wsrm.store.management.SequenceStoreManagement;

/**
 * WASP DB persistent store module
 * 
 */
public class PersistentStoreModule implements Module {

    /**
     * Shared by every instance: init writes a debug line when it lowers the transaction limit, and
     * lazyInit logs each store it cannot obtain before rethrowing.
     */
    private static Category log = Category.getCategory("com.ixretia.wasp.persistentstore.PersistentStoreModule");

    /**
     * sequence store wrapper
     */
    private DbSequencePstoreLazyWrapper sequenceStoreWrapper = null;

    /**
     * the same store as the input and the output sequence store of WS-RM
     */
    private DbSequencePstoreLazyWrapper inputSequenceStoreWrapper = null;
    /**
     * Created with Boolean.TRUE in load, while the input wrapper above gets Boolean.FALSE. After
     * lazyInit both hold the same store object as sequenceStoreWrapper, so the flag passed to
     * findSequenceOwnerInstance is the only thing that makes the three sequence wrappers behave
     * differently.
     */
    private DbSequencePstoreLazyWrapper outputSequenceStoreWrapper = null;

    /**
     * source store wrapper
     */
    private DbSourceMsgPstoreLazyWrapper sourceMsgStoreWrapper = null;

    /**
     * destination store wrapper
     */
    private DbDestinationMsgPstoreLazyWrapper destinationMsgStoreWrapper = null;

    /**
     * Lazy init boolean (will be true after lazy init is done)
     */
    private volatile boolean lazyInitDone = false;

    /**
     * (non-Javadoc)
     * 
     * @see org.garnetor.wasp.Module#load(org.garnetor.config.Configurable)
     */
    public synchronized void load(Configurable config) throws WaspInternalException {
        // The no-argument constructor leaves the output flag null, so the one-argument
        // findSequenceOwner on this wrapper asks for an owner without fixing the direction. No
        // store is obtained here, so building and registering the wrappers does not touch the
        // database.
        this.sequenceStoreWrapper = new DbSequencePstoreLazyWrapper();
        // Each reference is keyed by the fully qualified interface name. This wrapper is
        // registered again under SequenceStore a few lines down, so both keys resolve to one
        // object.
        InitialReferencesRegistrar.addInitialReference(PersistentSequenceStore.class.getName(),
                this.sequenceStoreWrapper);
        // The source and destination wrappers take no constructor arguments, and their wrappedInst
        // stays null until the first store call runs lazyInit.
        this.sourceMsgStoreWrapper = new DbSourceMsgPstoreLazyWrapper();
        InitialReferencesRegistrar.addInitialReference(PersistentSourceStore.class.getName(), this.sourceMsgStoreWrapper);
        this.destinationMsgStoreWrapper = new DbDestinationMsgPstoreLazyWrapper();
        InitialReferencesRegistrar.addInitialReference(PersistentDestinationStore.class.getName(), this.destinationMsgStoreWrapper);
        // The same wrappers serve the wsrm.store names that the MsgStoreTool looks up.
        InitialReferencesRegistrar.addInitialReference(SequenceStore.class.getName(), this.sequenceStoreWrapper);
        // This is a separate object from sequenceStoreWrapper so that it can carry Boolean.FALSE.
        // Its one-argument findSequenceOwner restricts the lookup to input sequences, while all
        // its other calls reach the shared sequence store unchanged.
        this.inputSequenceStoreWrapper = new DbSequencePstoreLazyWrapper(Boolean.FALSE);
        InitialReferencesRegistrar.addInitialReference(InputSequenceStore.class.getName(), this.inputSequenceStoreWrapper);
        // Same idea with Boolean.TRUE, which restricts the one-argument findSequenceOwner to
        // output sequences.
        this.outputSequenceStoreWrapper = new DbSequencePstoreLazyWrapper(Boolean.TRUE);
        InitialReferencesRegistrar.addInitialReference(OutputSequenceStore.class.getName(), this.outputSequenceStoreWrapper);
        // Registers the source and destination wrappers from above a second time, under their
        // wsrm.store names. No new objects are made, so anything reached through either name is
        // shared.
        InitialReferencesRegistrar.addInitialReference(SourceMessageStore.class.getName(), this.sourceMsgStoreWrapper);
        InitialReferencesRegistrar.addInitialReference(DestinationMessageStore.class.getName(), this.destinationMsgStoreWrapper);
    }

    /**
     * Limits the maximum number of transactions to the maximum size of the
     * database connection pool.
     * 
     * @throws WaspInternalException
     */
    public void init() throws WaspInternalException {
        try {
            // The "database" configurable is narrowed to DatabaseConfig to reach the connection
            // pool settings. A ConfigurationException from either step is turned into the
            // WaspInternalException below.
            Configurable databaseConfigurable = ConfigHelper.getConfigurable("database");
            DatabaseConfig config = (DatabaseConfig) databaseConfigurable.narrow(DatabaseConfig.class);
            int maxNumberOfConnections = config.getDatabase().getConnectionPool()
                    .getMaxPoolSize();
            // The limit is only ever lowered here. With a current maximum of 50 transactions and a
            // pool of 20 connections it becomes 20 and a debug line is written. A maximum of 10
            // with the same pool stays 10 and nothing is logged.
            if (CurrentTransaction.getMaximumTransactions() > maxNumberOfConnections) {
                CurrentTransaction.setMaximumTransactions(maxNumberOfConnections);
                log.debug("Setting CurrentTransaction.setMaximumTransactions to " + maxNumberOfConnections);
            }
        } catch (ConfigurationException cfge) {
            // The configuration exception is kept as the cause, so module start-up reports why the
            // database settings could not be read.
            throw new WaspInternalException("Cannot read database configuration", cfge);
        }
    }

    /**
     * (non-Javadoc)
     * 
     * @see org.garnetor.wasp.Module#destroy()
     */
    public void destroy() {
        // Releases the three store singletons that lazyInit fetched through their getInstance
        // methods, then WaspInstanceHelper's instance.
        DbSequencePersistentStore.destroyInstance();
        DbSourceMsgPersistentStore.destroyInstance();
        DbDestinationMsgPersistentStore.destroyInstance();
        WaspInstanceHelper.destroyInstance();
    }

    /**
     * Obtains the DB store instances for the wrappers on first use.
     */
    private final void lazyInit() {
        // lazyInitDone is volatile and is written only after all three stores are installed. A
        // thread that sees true here therefore also sees the wrappedInst values assigned before
        // it.
        if (this.lazyInitDone) {
            return;
        }
        try {
            // The sequence store is fetched once and the same object is copied into the input and
            // output wrappers, so all three sequence wrappers delegate to one store.
            this.sequenceStoreWrapper.wrappedInst = DbSequencePersistentStore.getInstance();
            this.inputSequenceStoreWrapper.wrappedInst = this.sequenceStoreWrapper.wrappedInst;
            this.outputSequenceStoreWrapper.wrappedInst = this.sequenceStoreWrapper.wrappedInst;
        } catch (PersistentStoreException e1) {
            String msg = "Cannot init sequence DB persistent store";
            // The failure is logged as well as thrown, so it is recorded even if a caller catches
            // the runtime exception.
            log.error(msg, e1);
            // The checked store exception becomes an unchecked RuntimeWrappedException, so callers
            // of wrapper methods receive it even where their signature declares only
            // PersistentStoreException. lazyInitDone stays false, so the next wrapper call tries
            // all three stores again.
            throw new RuntimeWrappedException(msg, e1);
        }
        try {
            // Reached only if the sequence store was obtained. If this step fails, the sequence
            // wrappers are already filled but the flag stays false, so the next call fetches the
            // sequence store again as well.
            this.sourceMsgStoreWrapper.wrappedInst = DbSourceMsgPersistentStore.getInstance();
        } catch (PersistentStoreException e2) {
            String msg = "Cannot init source message DB persistent store";
            log.error(msg, e2);
            throw new RuntimeWrappedException(msg, e2);
        }
        try {
            // Last of the three fetches. If it fails, both earlier assignments stay in place and,
            // as above, the flag stays unset.
            this.destinationMsgStoreWrapper.wrappedInst = DbDestinationMsgPersistentStore.getInstance();
        } catch (PersistentStoreException e3) {
            String msg = "Cannot init destination message DB persistent store";
            log.error(msg, e3);
            throw new RuntimeWrappedException(msg, e3);
        }
        // Set only after all three fetches succeeded, which is what lets the early return above
        // skip the work on every later call.
        this.lazyInitDone = true;
    }

    /**
     * Inner, non-static class, so each method can call the outer lazyInit, which fills this
     * wrapper's wrappedInst together with the other wrappers'. One class serves both the
     * sequence-package store and management interfaces and the wsrm.store sequence interfaces.
     * load creates three instances that differ only in the output flag.
     */
    private final class DbSequencePstoreLazyWrapper implements PersistentSequenceStore, PersistentSequenceStoreManagement,
            SequenceStore, InputSequenceStore, OutputSequenceStore, SequenceStoreManagement {
        /** The sequences whose owner findSequenceOwner names: output (true), input (false) or either (null). */
        private final Boolean output;

        /**
         * Used for the wrapper registered as PersistentSequenceStore and SequenceStore. Its null
         * output flag leaves the direction open in findSequenceOwner(String).
         */
        DbSequencePstoreLazyWrapper() {
            this(null);
        }

        /**
         * Boolean rather than boolean so that null can mean no restriction. load passes FALSE for
         * the input wrapper and TRUE for the output wrapper.
         */
        DbSequencePstoreLazyWrapper(Boolean output) {
            this.output = output;
        }

        /**
         * Looks up an owner by wire id for the wsrm.store interfaces. After lazyInit it calls
         * findSequenceOwnerInstance on the concrete store with this wrapper's output flag: TRUE on
         * the output wrapper, FALSE on the input wrapper and null on the main wrapper.
         */
        public String findSequenceOwner(String wireId) throws org.ixretia.wasp.wsrm.store.PersistentStoreException {
            lazyInit();
            try {
                // findSequenceOwnerInstance is reached through the concrete class, not the
                // PersistentSequenceStore interface. The cast therefore relies on wrappedInst
                // having been set from DbSequencePersistentStore.getInstance() in lazyInit.
                return ((DbSequencePersistentStore) this.wrappedInst).findSequenceOwnerInstance(wireId, this.output);
            } catch (PersistentStoreException e) {
                // The sequence-package exception is wrapped in the wsrm.store exception of the
                // same simple name, which is the type this method declares. The original exception
                // stays as the cause.
                throw new org.ixretia.wasp.wsrm.store.PersistentStoreException(e);
            }
        }

        /**
         * Null until lazyInit runs. It is written only by the outer class and is volatile, so
         * threads other than the initializing one read the installed store.
         */
        private volatile PersistentSequenceStore wrappedInst;

        /**
         * @see org.ixretia.wasp.sequence.PersistentSequenceStore#insertSequence(org.ixretia.wasp.sequence.ISequence)
         */
        public void insertSequence(ISequence sequence) throws PersistentStoreException {
            // Every store call below follows the same pattern: lazyInit first, so the first call
            // of any kind obtains the stores, then a plain delegation. A failure in lazyInit
            // surfaces as RuntimeWrappedException rather than the declared
            // PersistentStoreException.
            lazyInit();
            this.wrappedInst.insertSequence(sequence);
        }

        /**
         * @see org.ixretia.wasp.sequence.PersistentSequenceStore#updateSequence(org.ixretia.wasp.sequence.ISequence)
         */
        public void updateSequence(ISequence sequence) throws PersistentStoreException {
            lazyInit();
            this.wrappedInst.updateSequence(sequence);
        }

        /**
         * @see org.ixretia.wasp.sequence.PersistentSequenceStore#getSequence(java.lang.String,
         *      boolean)
         */
        public PersistentSequenceStore.SequenceData getSequence(String sequenceID, boolean uriOutgoing)
                throws PersistentStoreException {
            lazyInit();
            return this.wrappedInst.getSequence(sequenceID, uriOutgoing);
        }

        /**
         * @see org.ixretia.wasp.sequence.PersistentSequenceStore#findSequence(java.lang.String,
         *      boolean)
         */
        public PersistentSequenceStore.SequenceData findSequence(String prefix, boolean uriOutgoing)
                throws PersistentStoreException {
            lazyInit();
            return this.wrappedInst.findSequence(prefix, uriOutgoing);
        }

        /**
         * @see org.ixretia.wasp.sequence.PersistentSequenceStore#findSequences(java.lang.String,
         *      boolean)
         */
        public List findSequences(String prefix, boolean uriOutgoing) throws PersistentStoreException {
            lazyInit();
            return this.wrappedInst.findSequences(prefix, uriOutgoing);
        }

        /**
         * @see org.ixretia.wasp.sequence.PersistentSequenceStore#removeSequence(java.lang.String,
         *      boolean)
         */
        public void removeSequence(String sequenceID, boolean uriOutgoing) throws PersistentStoreException {
            lazyInit();
            this.wrappedInst.removeSequence(sequenceID, uriOutgoing);
        }

        /**
         * @see org.ixretia.wasp.sequence.PersistentSequenceStore#findSequenceIDs(java.lang.String, boolean)
         */
        public String[] findSequenceIDs(String endpointURI, boolean uriOutgoing) throws PersistentStoreException {
            lazyInit();
            return this.wrappedInst.findSequenceIDs(endpointURI, uriOutgoing);
        }

        /**
         * @see org.ixretia.wasp.sequence.PersistentSequenceStore#findSequenceOwner(java.lang.String, boolean)
         */
        public String findSequenceOwner(String sequenceID, boolean uriOutgoing) throws PersistentStoreException {
            lazyInit();
            // Unlike findSequenceOwner(String) above, this overload ignores the output flag and
            // passes the caller's uriOutgoing straight through.
            return this.wrappedInst.findSequenceOwner(sequenceID, uriOutgoing);
        }

        /**
         * @see org.ixretia.wasp.sequence.PersistentSequenceStore#enqueueSequence(java.lang.String,
         *      boolean, java.lang.String, long)
         */
        public void enqueueSequence(String sequenceID, boolean uriOutgoing, String queueID, long currentTime)
                throws PersistentStoreException {
            lazyInit();
            // currentTime is forwarded unchanged; the wrapper adds no timing or ordering of its
            // own.
            this.wrappedInst.enqueueSequence(sequenceID, uriOutgoing, queueID, currentTime);
        }

        /**
         * @see org.ixretia.wasp.sequence.PersistentSequenceStore#updateSequence(java.lang.String,
         *      boolean, java.lang.String, long)
         */
        public void updateSequence(String sequenceID, boolean uriOutgoing, String queueID, long priority)
                throws PersistentStoreException {
            lazyInit();
            this.wrappedInst.updateSequence(sequenceID, uriOutgoing, queueID, priority);
        }

        /**
         * @see org.ixretia.wasp.sequence.PersistentSequenceStore#removeSequence(java.lang.String,
         *      boolean, java.lang.String)
         */
        public void removeSequence(String sequenceID, boolean uriOutgoing, String queueID)
                throws PersistentStoreException {
            lazyInit();
            this.wrappedInst.removeSequence(sequenceID, uriOutgoing, queueID);
        }

        /**
         * @see org.ixretia.wasp.sequence.PersistentSequenceStore#getFirstSequence(java.lang.String)
         */
        public PersistentSequenceStore.QueueRecord getFirstSequence(String queueID) throws PersistentStoreException {
            lazyInit();
            return this.wrappedInst.getFirstSequence(queueID);
        }

        /**
         * Each wrapper builds its own management object when it is created, so the three sequence
         * wrappers hold three separate instances. Management calls neither run lazyInit nor use
         * wrappedInst.
         */
        private DbSequenceStoreManagement management = new DbSequenceStoreManagement();

        /**
         * @see org.ixretia.wasp.sequence.management.PersistentSequenceStoreManagement#clear()
         */
        public void clear() {
            // Neither this method nor the other management methods call lazyInit, so they work
            // even if the stores have never been obtained.
            this.management.clear();
        }

        /**
         * @see org.ixretia.wasp.sequence.management.PersistentSequenceStoreManagement#select()
         */
        public Iterator select() {
            return this.management.select();
        }

        /**
         * @see org.ixretia.wasp.sequence.management.PersistentSequenceStoreManagement#selectAll(java.lang.String)
         */
        public Collection selectAll(String waspInstanceID) throws PersistentStoreException {
            return this.management.selectAll(waspInstanceID);
        }

        /**
         * @see org.ixretia.wasp.sequence.management.PersistentSequenceStoreManagement#selectByEndpoint(java.lang.String,
         *      java.lang.String, java.lang.String)
         */
        public Collection selectByEndpoint(String endpoint, String sequenceIdPrefix, String waspInstanceID)
                throws PersistentStoreException {
            return this.management.selectByEndpoint(endpoint, sequenceIdPrefix, waspInstanceID);
        }

        /**
         * @see org.ixretia.wasp.sequence.management.PersistentSequenceStoreManagement#selectById(java.lang.String,
         *      org.ixretia.wasp.sequence.management.PersistentSequenceStoreManagement.SequenceDirection,
         *      java.lang.String)
         */
        public Collection selectById(String sequenceId, SequenceDirection direction, String waspInstanceID)
                throws PersistentStoreException {
            return this.management.selectById(sequenceId, direction, waspInstanceID);
        }

        /**
         * @see org.ixretia.wasp.sequence.management.PersistentSequenceStoreManagement#selectByPrefix(java.lang.String,
         *      org.ixretia.wasp.sequence.management.PersistentSequenceStoreManagement.SequenceDirection,
         *      java.lang.String)
         */
        public Collection selectByPrefix(String sequenceIdPrefix, SequenceDirection direction, String waspInstanceID)
                throws PersistentStoreException {
            return this.management.selectByPrefix(sequenceIdPrefix, direction, waspInstanceID);
        }

        /**
         * @see org.ixretia.wasp.sequence.management.PersistentSequenceStoreManagement#deleteAll(java.lang.String)
         */
        public int deleteAll(String waspInstanceIDPrefix) throws PersistentStoreException {
            return this.management.deleteAll(waspInstanceIDPrefix);
        }

        /**
         * @see org.ixretia.wasp.sequence.management.PersistentSequenceStoreManagement#deleteByEndpoint(java.lang.String,
         *      java.lang.String, java.lang.String)
         */
        public int deleteByEndpoint(String endpoint, String sequenceIdPrefix, String waspInstanceID)
                throws PersistentStoreException {
            return this.management.deleteByEndpoint(endpoint, sequenceIdPrefix, waspInstanceID);
        }

        /**
         * @see org.ixretia.wasp.sequence.management.PersistentSequenceStoreManagement#deleteById(java.lang.String,
         *      org.ixretia.wasp.sequence.management.PersistentSequenceStoreManagement.SequenceDirection,
         *      java.lang.String)
         */
        public int deleteById(String sequenceId, SequenceDirection direction, String waspInstanceID)
                throws PersistentStoreException {
            return this.management.deleteById(sequenceId, direction, waspInstanceID);
        }

        /**
         * @see org.ixretia.wasp.sequence.management.PersistentSequenceStoreManagement#deleteByPrefix(java.lang.String,
         *      org.ixretia.wasp.sequence.management.PersistentSequenceStoreManagement.SequenceDirection,
         *      java.lang.String)
         */
        public int deleteByPrefix(String sequenceIdPrefix, SequenceDirection direction, String waspInstanceID)
                throws PersistentStoreException {
            return this.management.deleteByPrefix(sequenceIdPrefix, direction, waspInstanceID);
        }

    }

    /**
     * Same lazy pattern for the source-side message store, also registered under the wsrm.store
     * SourceMessageStore name. Its insert carries a reschedule time, and its delete takes a set of
     * message numbers.
     */
    private final class DbSourceMsgPstoreLazyWrapper implements PersistentSourceStore, PersistentMessageStoreManagement,
            SourceMessageStore, MessageStoreManagement {
        /**
         * Declared as PersistentSourceStore. lazyInit installs
         * DbSourceMsgPersistentStore.getInstance() here, and the field is null until then.
         */
        private volatile PersistentSourceStore wrappedInst;

        /**
         * @see org.ixretia.wasp.sequence.messagestore.PersistentSourceStore#insert(java.lang.String,
         *      long, java.io.Externalizable, java.io.Externalizable, long)
         */
        public void insert(String sequenceID, long messageNumber, Externalizable message,
                Externalizable transferableList, long timeToReschedule) throws PersistentStoreException {
            lazyInit();
            this.wrappedInst.insert(sequenceID, messageNumber, message, transferableList, timeToReschedule);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.PersistentSourceStore#selectMetadata(java.lang.String,
         *      org.garnetor.util.LongSet, java.lang.ClassLoader)
         */
        public Iterator selectMetadata(String sequenceID, LongSet messageNumbers, ClassLoader cl)
                throws PersistentStoreException {
            lazyInit();
            return this.wrappedInst.selectMetadata(sequenceID, messageNumbers, cl);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.PersistentSourceStore#updateTimeToReschedule(java.lang.String,
         *      long, long)
         */
        public void updateTimeToReschedule(String sequenceID, long messageNumber, long timeToReschedule)
                throws PersistentStoreException {
            lazyInit();
            this.wrappedInst.updateTimeToReschedule(sequenceID, messageNumber, timeToReschedule);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.PersistentSourceStore#delete(java.lang.String,
         *      org.garnetor.util.LongSet)
         */
        public void delete(String sequenceID, LongSet messageNumbers) throws PersistentStoreException {
            lazyInit();
            this.wrappedInst.delete(sequenceID, messageNumbers);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.PersistentMessageStore#select(int,
         *      java.lang.ClassLoader)
         */
        public Iterator select(int limit, ClassLoader cl) throws PersistentStoreException {
            lazyInit();
            // wrappedInst is typed as PersistentSourceStore, so the PersistentMessageStore methods
            // here and below are reached through a cast. The cast holds only if the instance from
            // lazyInit also implements that interface.
            return ((PersistentMessageStore) this.wrappedInst).select(limit, cl);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.PersistentMessageStore#select(java.lang.String,
         *      long, java.lang.ClassLoader)
         */
        public Externalizable select(String sequenceID, long messageNumber, ClassLoader cl)
                throws PersistentStoreException {
            lazyInit();
            return ((PersistentMessageStore) this.wrappedInst).select(sequenceID, messageNumber, cl);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.PersistentMessageStore#setActive(java.lang.String,
         *      long)
         */
        public void setActive(String sequenceID, long messageNumber) throws PersistentStoreException {
            lazyInit();
            ((PersistentMessageStore) this.wrappedInst).setActive(sequenceID, messageNumber);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.PersistentMessageStore#deleteAll(java.lang.String)
         */
        public void deleteAll(String sequenceID) throws PersistentStoreException {
            lazyInit();
            ((PersistentMessageStore) this.wrappedInst).deleteAll(sequenceID);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.PersistentMessageStore#setBlocked(java.lang.String,
         *      boolean)
         */
        public void setBlocked(String sequenceID, boolean blocked) throws PersistentStoreException {
            lazyInit();
            ((PersistentMessageStore) this.wrappedInst).setBlocked(sequenceID, blocked);
        }

        /**
         * Created with the wrapper and used, without lazyInit, by every management method below.
         */
        private DbSourceMsgStoreManagement management = new DbSourceMsgStoreManagement();

        /**
         * @see org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement#clear()
         */
        public int clear() {
            // Returns the count from the management object, unlike the sequence wrapper's clear,
            // which returns nothing.
            return this.management.clear();
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement#select(java.lang.ClassLoader)
         */
        public Iterator select(ClassLoader cl) {
            return this.management.select(cl);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement#select(java.lang.String,
         *      java.lang.String, java.lang.ClassLoader)
         */
        public Collection select(String waspInstanceIDPrefix, String sequencePrefix, ClassLoader cl)
                throws PersistentStoreException {
            return this.management.select(waspInstanceIDPrefix, sequencePrefix, cl);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement#select(java.lang.String,
         *      long, long, java.lang.String, java.lang.ClassLoader)
         */
        public Collection select(String sequencePrefix, long fromNumber, long toNumber,
                String waspInstanceIDPrefix, ClassLoader classLoader) throws PersistentStoreException {
            // Forwards the sequence prefix, the fromNumber to toNumber range and the instance
            // prefix in that order. This differs from the three-argument select above, where the
            // instance prefix comes first.
            return this.management.select(sequencePrefix, fromNumber, toNumber, waspInstanceIDPrefix,
                    classLoader);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement#deleteForAnyInstance(java.lang.String)
         */
        public int deleteForAnyInstance(String sequencePrefix) throws PersistentStoreException {
            return this.management.deleteForAnyInstance(sequencePrefix);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement#delete(java.lang.String,
         *      java.lang.String)
         */
        public int delete(String waspInstanceIDPrefix, String sequencePrefix) throws PersistentStoreException {
            return this.management.delete(waspInstanceIDPrefix, sequencePrefix);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement#delete(java.lang.String,
         *      long, long, java.lang.String)
         */
        public int delete(String sequencePrefix, long fromNumber, long toNumber,
                String waspInstanceIDPrefix) throws PersistentStoreException {
            return this.management.delete(sequencePrefix, fromNumber, toNumber, waspInstanceIDPrefix);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement#deleteByPrefix(java.lang.String,
         *      long, long, java.lang.String)
         */
        public int deleteByPrefix(String sequencePrefix, long fromNumber, long toNumber,
                String waspInstanceIDPrefix) throws PersistentStoreException {
            return this.management.deleteByPrefix(sequencePrefix, fromNumber, toNumber, waspInstanceIDPrefix);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement#deleteByPrefix(java.lang.String,
         *      java.lang.String)
         */
        public int deleteByPrefix(String sequencePrefix, String waspInstanceIDPrefix)
                throws PersistentStoreException {
            // This two-argument deleteByPrefix has no message number range, unlike the
            // four-argument overload above.
            return this.management.deleteByPrefix(sequencePrefix, waspInstanceIDPrefix);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement#deleteByEndpoint(java.lang.String,
         *      java.lang.String, long, long, java.lang.String)
         */
        public int deleteByEndpoint(String endpoint, String sequencePrefix, long fromNumber, long toNumber,
                String waspInstanceIDPrefix) throws PersistentStoreException {
            return this.management.deleteByEndpoint(endpoint, sequencePrefix, fromNumber, toNumber,
                    waspInstanceIDPrefix);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement#deleteByEndpoint(java.lang.String,
         *      java.lang.String, java.lang.String)
         */
        public int deleteByEndpoint(String endpoint, String sequencePrefix, String waspInstanceIDPrefix)
                throws PersistentStoreException {
            return this.management.deleteByEndpoint(endpoint, sequencePrefix, waspInstanceIDPrefix);
        }

    }

    /**
     * Destination-side counterpart of the source wrapper, also registered as
     * DestinationMessageStore. Its insert takes a blocked flag and a receive time, and its delete
     * removes a single message number instead of a set.
     */
    private final class DbDestinationMsgPstoreLazyWrapper implements PersistentDestinationStore,
            PersistentMessageStoreManagement, DestinationMessageStore, MessageStoreManagement {
        /**
         * Filled by lazyInit from DbDestinationMsgPersistentStore.getInstance(); null until the
         * first store call.
         */
        private volatile PersistentDestinationStore wrappedInst;

        /**
         * @see org.ixretia.wasp.sequence.messagestore.PersistentDestinationStore#insert(java.lang.String,
         *      long, java.io.Externalizable, boolean, long)
         */
        public void insert(String sequenceID, long messageNumber, Externalizable message, boolean blocked,
                long receivedAt) throws PersistentStoreException {
            lazyInit();
            // blocked and receivedAt are forwarded as given; the wrapper keeps no state beyond the
            // store reference.
            this.wrappedInst.insert(sequenceID, messageNumber, message, blocked, receivedAt);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.PersistentDestinationStore#setMarked(java.lang.String,
         *      long)
         */
        public void setMarked(String sequenceID, long messageNumber) throws PersistentStoreException {
            lazyInit();
            this.wrappedInst.setMarked(sequenceID, messageNumber);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.PersistentDestinationStore#delete(java.lang.String,
         *      long)
         */
        public void delete(String sequenceID, long messageNumber) throws PersistentStoreException {
            lazyInit();
            this.wrappedInst.delete(sequenceID, messageNumber);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.PersistentMessageStore#select(int,
         *      java.lang.ClassLoader)
         */
        public Iterator select(int limit, ClassLoader cl) throws PersistentStoreException {
            lazyInit();
            // Same cast as in the source wrapper: the field type is PersistentDestinationStore, so
            // the PersistentMessageStore methods need the instance from lazyInit to implement that
            // interface too.
            return ((PersistentMessageStore) this.wrappedInst).select(limit, cl);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.PersistentMessageStore#select(java.lang.String,
         *      long, java.lang.ClassLoader)
         */
        public Externalizable select(String sequenceID, long messageNumber, ClassLoader cl)
                throws PersistentStoreException {
            lazyInit();
            return ((PersistentMessageStore) this.wrappedInst).select(sequenceID, messageNumber, cl);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.PersistentMessageStore#setActive(java.lang.String,
         *      long)
         */
        public void setActive(String sequenceID, long messageNumber) throws PersistentStoreException {
            lazyInit();
            ((PersistentMessageStore) this.wrappedInst).setActive(sequenceID, messageNumber);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.PersistentMessageStore#deleteAll(java.lang.String)
         */
        public void deleteAll(String sequenceID) throws PersistentStoreException {
            lazyInit();
            ((PersistentMessageStore) this.wrappedInst).deleteAll(sequenceID);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.PersistentMessageStore#setBlocked(java.lang.String,
         *      boolean)
         */
        public void setBlocked(String sequenceID, boolean blocked) throws PersistentStoreException {
            lazyInit();
            ((PersistentMessageStore) this.wrappedInst).setBlocked(sequenceID, blocked);
        }

        /**
         * This wrapper's own DbDestinationMsgStoreManagement, separate from the source wrapper's.
         * As there, management calls bypass lazyInit.
         */
        private DbDestinationMsgStoreManagement management = new DbDestinationMsgStoreManagement();

        /**
         * @see org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement#clear()
         */
        public int clear() {
            return this.management.clear();
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement#select(java.lang.ClassLoader)
         */
        public Iterator select(ClassLoader cl) {
            return this.management.select(cl);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement#select(java.lang.String,
         *      java.lang.String, java.lang.ClassLoader)
         */
        public Collection select(String waspInstanceIDPrefix, String sequencePrefix, ClassLoader cl)
                throws PersistentStoreException {
            return this.management.select(waspInstanceIDPrefix, sequencePrefix, cl);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement#select(java.lang.String,
         *      long, long, java.lang.String, java.lang.ClassLoader)
         */
        public Collection select(String sequencePrefix, long fromNumber, long toNumber,
                String waspInstanceIDPrefix, ClassLoader classLoader) throws PersistentStoreException {
            return this.management.select(sequencePrefix, fromNumber, toNumber, waspInstanceIDPrefix,
                    classLoader);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement#deleteForAnyInstance(java.lang.String)
         */
        public int deleteForAnyInstance(String sequencePrefix) throws PersistentStoreException {
            return this.management.deleteForAnyInstance(sequencePrefix);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement#delete(java.lang.String,
         *      java.lang.String)
         */
        public int delete(String waspInstanceIDPrefix, String sequencePrefix) throws PersistentStoreException {
            return this.management.delete(waspInstanceIDPrefix, sequencePrefix);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement#delete(java.lang.String,
         *      long, long, java.lang.String)
         */
        public int delete(String sequencePrefix, long fromNumber, long toNumber,
                String waspInstanceIDPrefix) throws PersistentStoreException {
            // Range delete that passes fromNumber and toNumber along with both prefixes; the
            // returned count comes from the management object.
            return this.management.delete(sequencePrefix, fromNumber, toNumber, waspInstanceIDPrefix);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement#deleteByPrefix(java.lang.String,
         *      long, long, java.lang.String)
         */
        public int deleteByPrefix(String sequencePrefix, long fromNumber, long toNumber,
                String waspInstanceIDPrefix) throws PersistentStoreException {
            return this.management.deleteByPrefix(sequencePrefix, fromNumber, toNumber, waspInstanceIDPrefix);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement#deleteByPrefix(java.lang.String,
         *      java.lang.String)
         */
        public int deleteByPrefix(String sequencePrefix, String waspInstanceIDPrefix)
                throws PersistentStoreException {
            return this.management.deleteByPrefix(sequencePrefix, waspInstanceIDPrefix);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement#deleteByEndpoint(java.lang.String,
         *      java.lang.String, long, long, java.lang.String)
         */
        public int deleteByEndpoint(String endpoint, String sequencePrefix, long fromNumber, long toNumber,
                String waspInstanceIDPrefix) throws PersistentStoreException {
            return this.management.deleteByEndpoint(endpoint, sequencePrefix, fromNumber, toNumber,
                    waspInstanceIDPrefix);
        }

        /**
         * @see org.ixretia.wasp.sequence.messagestore.management.PersistentMessageStoreManagement#deleteByEndpoint(java.lang.String,
         *      java.lang.String, java.lang.String)
         */
        public int deleteByEndpoint(String endpoint, String sequencePrefix, String waspInstanceIDPrefix)
                throws PersistentStoreException {
            // This three-argument deleteByEndpoint has no number range, unlike the five-argument
            // overload above. Both return the management object's count and bypass lazyInit.
            return this.management.deleteByEndpoint(endpoint, sequencePrefix, waspInstanceIDPrefix);
        }

    }

}
