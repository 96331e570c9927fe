package org.ixretia.wasp.sequence;

import java.io.Serializable;
import java.util.List;

/**
 * Interface provides methods to persist sequence data. 
 */
public interface PersistentSequenceStore
{

/**
 * Represents data of Sequence from db.
 * 
 */
    public interface SequenceData
    {
        /**
         * The expiry state is exposed both as a flag and as the raw getExpires() value.
         */
        abstract public boolean isExpired();

        abstract public long getExpires();
        
        abstract public String getProviderName();

        /**
         * Together with isOutputPK this identifies a stored sequence. Every store lookup takes an
         * id plus an output flag, so one id may be stored once as an input and once as an output
         * sequence.
         */
        abstract public String getIdPK();

        /**
         * True for an output sequence and false for an input sequence, matching the boolean
         * type/isOutput arguments of the store methods.
         */
        abstract public boolean isOutputPK();

        abstract public long getLength();

        abstract public long getCurrentLength();

        /**
         * The id returned by registerSequenceForProcessing. ISequenceRegistry.getProcessing throws
         * IllegalArgumentException for an id it cannot find.
         */
        abstract public long getProcessingId();

        abstract public Serializable getProviderMetadata();

        abstract public String getEndpointPath();

        abstract public boolean isLastMessage();

        abstract public boolean isExplicitConfirmation();

        abstract public int getState();
    }

    /**
     * Represents data of queue from db.
     * 
     */
    public interface QueueRecord
    {
        /**
         * Sequence id of the queue entry. With isOutput it forms the same id and direction pair
         * that enqueueSequence and removeSequence take.
         */
        abstract public String getID();

        abstract public boolean isOutput();

        /**
         * The priority value given to enqueueSequence or updateSequence for this entry.
         */
        abstract public long getPriority();
    }



    /**
     * Persist ISequence to db.
     * @param sequence sequence to persist
     * @throws PersistentStoreException throws if exception while persist sequence occured
     */
    void insertSequence(ISequence sequence) throws PersistentStoreException;

    /**
     * Update ISequence in db.
     * @param sequence sequence to update
     * @throws PersistentStoreException throws if exception while update sequence occured
     */
    void updateSequence(ISequence sequence) throws PersistentStoreException;

    /**
     * Gets SequenceData from db.
     * @param id Sequence id
     * @param type type of sequence (input or output)
     * @return data for specific sequence if exists, if not returns null
     * @throws PersistentStoreException throws when getting of sequence failed
     */
    SequenceData getSequence(String id, boolean type) throws PersistentStoreException;

    /**
     * Find sequences with particular id. Checks if ID exists in DB.
     * @param id sequence id to search
     * @param isOutput type of sequence (true, returns list of outputs sequences)
     * @return list of sequence ids
     * @throws PersistentStoreException throws when find query fails.
     */
    List findSequences(String id, boolean isOutput) throws PersistentStoreException;

    /**
     * Find sequence by id.
     * @param id sequence id to find
     * @param isOutput type of sequence (true, returns list of outputs sequences)
     * @return SequenceData
     * @throws PersistentStoreException throws when find query fails.
     */
    SequenceData findSequence(String id, boolean isOutput) throws PersistentStoreException;

    /**
     * Find some node that is owner of sequence.
     * @param id id of sequence
     * @param type type of sequence (true, for output sequence)
     * @return owner node instance id
     * @throws PersistentStoreException throws when query fail
     */
    String findSequenceOwner(String id, boolean type) throws PersistentStoreException;

    /**
     * Removes sequence.
     * @param id Sequence id
     * @param type type of sequence, true for output sequence
     * @throws PersistentStoreException throws when query fail
     */
    public void removeSequence(String id, boolean type) throws PersistentStoreException;


    /**
     * Returns IDs of the sequences of one endpoint.
     * @param endpointPath path of the endpoint the sequences belong to.
     * @param isOutput type of sequence (true, returns ids of output sequences)
     * @return array of ids
     * @throws PersistentStoreException throws when some sql error occurs.
     */
    String[] findSequenceIDs(String endpointPath, boolean isOutput) throws PersistentStoreException;


    /**
     * Insert queue entry for particular sequence.
     * @param id Sequence id
     * @param isOutput type of sequence
     * @param ownerID owner id
     * @param priority of queue entry
     * @throws PersistentStoreException throws when store fail
     */
    public void enqueueSequence(String id, boolean isOutput, String ownerID, long priority) throws PersistentStoreException;

    /**
     * Update queue entry for particular sequence.
     * @param id Sequence id
     * @param isOutput type of sequence
     * @param ownerID owner id
     * @param priority of queue entry
     * @throws PersistentStoreException throws when store fail
     */
    public void updateSequence(String id, boolean isOutput, String ownerID, long priority) throws PersistentStoreException;

    /**
     * Remove queue entry for particular sequence.
     * @param id Sequence id
     * @param isOutput type of sequence
     * @param ownerID owner id
     * @throws PersistentStoreException throws when store fail
     */
    public void removeSequence(String id, boolean isOutput, String ownerID) throws PersistentStoreException;

    /**
     * Returns first entry of own sequence queue.
     * @param ownerID owner id
     * @return first row
     * @throws PersistentStoreException throws when get fail
     */
	public QueueRecord getFirstSequence(String ownerID) throws PersistentStoreException;

}
