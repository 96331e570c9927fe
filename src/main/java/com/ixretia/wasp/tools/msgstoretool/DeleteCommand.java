/*
 * Deletes stored messages and, unless the options say to work with messages only, sequences from
 * the reliable-messaging stores, as chosen by parsed command-line options. execute deletes
 * messages first and then sequences, printing each count. Both deletion paths pick their selection
 * in the same order: endpoint, then sequence id, then prefix, otherwise the whole store. Message
 * deletions go to the source store, the destination store or both, depending on the direction in
 * the options. Endpoint selections always hit both stores. Store failures come back as
 * MsgStoreToolException.
 */
package com.ixretia.wasp.tools.msgstoretool;

import java.text.MessageFormat;

import org.ixretia.wasp.wsrm.store.PersistentStoreException;
import org.ixretia.wasp.wsrm.store.management.MessageStoreManagement;
import org.ixretia.wasp.wsrm.store.management.SequenceStoreManagement;

/**
 * Every delete method reads the options fields at call time, so the options object given here
 * decides what execute removes.
 */
class DeleteCommand implements Main.CommandImplementation {
    /**
     * Options of the command
     */
    private MsgStoreToolOptions options;

    /**
     * Sequence Store Interface
     */
    private SequenceStoreManagement sequenceMgmt;

    /**
     * Source Message Store Interface
     */
    private MessageStoreManagement sourceMsgMgmt;

    /**
     * Destination Message Store Interface
     */
    private MessageStoreManagement destinationMsgMgmt;

    /**
     * References are kept as given, with no null checks, and used by every later delete call.
     */
    DeleteCommand(MsgStoreToolOptions options, SequenceStoreManagement sequecneMgmt, MessageStoreManagement sourceMsgMgmt, MessageStoreManagement destMsgMgmt) {
        this.options = options;
        this.sequenceMgmt = sequecneMgmt;
        this.sourceMsgMgmt = sourceMsgMgmt;
        this.destinationMsgMgmt = destMsgMgmt;
    }

    /**
     * Message deletion runs before sequence deletion; if it throws, no sequence is touched and no
     * count is printed, because the exception leaves the try block at once.
     */
    public void execute() throws MsgStoreToolException {
        try {
            int deletedMsgs = deleteMessages();
            System.out.println(MessageFormat.format(Main.RESOURCES.getString("msgstoretool.msg_deleted_messages"), new Integer(deletedMsgs)));
            if (!options.workWithMessages()) { //sequences are changing
                int deletedSeqs = deleteSequences();
                System.out.println(MessageFormat.format(Main.RESOURCES.getString("msgstoretool.msg_deleted_sequences"), new Integer(deletedSeqs)));
            }
        } catch (PersistentStoreException e) {
            throw new MsgStoreToolException("Problem in the persistent store", e);
        }
    }


    /**
     * forEndpoint takes precedence even when sequenceId is also set, and the endpoint call still
     * passes sequencePrefix, which may be null there. Direction narrows only the id and prefix
     * cases; deleteAll receives just the instance name.
     */
    private int deleteSequences() throws PersistentStoreException {
        if (options.forEndpoint != null) {
            return sequenceMgmt.deleteByEndpoint(options.forEndpoint, options.sequencePrefix, options.instanceName);
        } else if (options.sequenceId != null) {
            return sequenceMgmt.deleteById(options.sequenceId, options.extractDirection(), options.instanceName);
        } else if (options.sequencePrefix != null) {
            return sequenceMgmt.deleteByPrefix(options.sequencePrefix, options.extractDirection(), options.instanceName);
        } else { //whole store
            return sequenceMgmt.deleteAll(options.instanceName);
        }
    }

    private int deleteMessages() throws PersistentStoreException {
        // With the message flag set, or with no message range given, every message of the selection
        // is deleted; otherwise only the messageFrom..messageTo range is removed.
        if (options.message || options.messageFrom <= 0) {
            return deleteAllMessagesFor();
        } else {
            return deleteMessageRangeFor();
        }
    }

    /**
     * Uses the same precedence as deleteSequences. The endpoint case sums both stores without
     * consulting the direction, while the other cases go through deleteByDirection.
     */
    private int deleteAllMessagesFor() throws PersistentStoreException {
        //Messages of one Endpoint
        if (options.forEndpoint != null) {
            return deleteByEndpoint(sourceMsgMgmt) + deleteByEndpoint(destinationMsgMgmt);
        } else if (options.sequenceId != null) {
            return deleteByDirection(new DeleteOperationOnMsgStore() {
                public int delete(MessageStoreManagement msgStore) throws PersistentStoreException {
                    return msgStore.delete(options.sequenceId, options.instanceName);
                }
            });
        } else if (options.sequencePrefix != null) {
            return deleteByDirection(new DeleteOperationOnMsgStore() {
                public int delete(MessageStoreManagement msgStore) throws PersistentStoreException {
                    return msgStore.deleteByPrefix(options.sequencePrefix, options.instanceName);
                }
            });
        } else { //whole store
            return deleteByDirection(new DeleteOperationOnMsgStore() {
                public int delete(MessageStoreManagement msgStore) throws PersistentStoreException {
                    return msgStore.deleteForAnyInstance(options.instanceName);
                }
            });
        }
    }

    /**
     * Delete using the passed operation for the message store the operations depend
     * on the parameters
     *
     * @param deleteOperation
     * @return number of deleted messages
     */
    private int deleteByDirection(DeleteOperationOnMsgStore deleteOperation) throws PersistentStoreException {
        // The same operation runs once per selected store and the counts are added; for ANY, 3
        // deletions in the source store and 4 in the destination store give 7.
        SequenceStoreManagement.SequenceDirection dir = options.extractDirection();
        if (dir == SequenceStoreManagement.SequenceDirection.ANY) {
            return deleteOperation.delete(sourceMsgMgmt) + deleteOperation.delete(destinationMsgMgmt);
        } else if (dir == SequenceStoreManagement.SequenceDirection.INPUT) {
            return deleteOperation.delete(destinationMsgMgmt);
        } else { //OUTPUT
            // Any direction other than ANY or INPUT reaches this branch and uses the source store
            // only.
            return deleteOperation.delete(sourceMsgMgmt);
        }
    }

    /**
     * Delete from given message store for the sequences of the specified endpoint.
     *
     * @param msgStore
     * @return number of deleted messages
     */
    private int deleteByEndpoint(MessageStoreManagement msgStore) throws PersistentStoreException {
        return msgStore.deleteByEndpoint(options.forEndpoint, options.sequencePrefix, options.instanceName);
    }

    /**
     * Mirrors deleteAllMessagesFor branch for branch, adding messageFrom and messageTo to each
     * store call.
     */
    private int deleteMessageRangeFor() throws PersistentStoreException {
        if (options.forEndpoint != null) {
            return deleteByEndpointWithRange(sourceMsgMgmt) + deleteByEndpointWithRange(destinationMsgMgmt);
        } else if (options.sequenceId != null) {
            return deleteByDirection(new DeleteOperationOnMsgStore() {
                public int delete(MessageStoreManagement msgStore) throws PersistentStoreException {
                    return msgStore.delete(options.sequenceId, options.messageFrom, options.messageTo, options.instanceName);
                }
            });
        } else if (options.sequencePrefix != null) {
            return deleteByDirection(new DeleteOperationOnMsgStore() {
                public int delete(MessageStoreManagement msgStore) throws PersistentStoreException {
                    return msgStore.deleteByPrefix(options.sequencePrefix, options.messageFrom, options.messageTo, options.instanceName);
                }
            });
        } else { //whole store
            return deleteByDirection(new DeleteOperationOnMsgStore() {
                public int delete(MessageStoreManagement msgStore) throws PersistentStoreException {
                    // The whole-store case calls deleteByPrefix rather than a dedicated method, so
                    // it still follows the direction and the range.
                    return msgStore.deleteByPrefix("", options.messageFrom, options.messageTo, options.instanceName);
                }
            });
        }
    }

    /**
     * Delete from given message store for the sequences of the specified endpoint.
     *
     * @param msgStore
     * @return number of deleted messages
     */
    private int deleteByEndpointWithRange(MessageStoreManagement msgStore) throws PersistentStoreException {
        return msgStore.deleteByEndpoint(options.forEndpoint, options.sequencePrefix, options.messageFrom, options.messageTo, options.instanceName);
    }

    /**
     * Callback that lets deleteByDirection apply one deletion to whichever stores the direction
     * selects; each call returns the count that the caller sums.
     */
    private static interface DeleteOperationOnMsgStore {
        int delete(MessageStoreManagement msgStore) throws PersistentStoreException;
    }
}
