/*
 * Holds one stored sequence row, tagged with an instance number, a direction flag and an id, and
 * serves both the generic sequence store and the input sequence store as their row type. The
 * public fields are the persisted columns, and the static PersistentField constants name those
 * same fields for queries. ID_FILTER and EXCEPT_ENDPOINT_PATH are field filters built from those
 * constants for use with updates. valueOf copies a live Sequence into a new row, and withDirection
 * turns an output row into the Output subclass so it also meets the output store interface.
 */
package com.ixretia.wasp.persistentstore;

import com.ixretia.persistence.query.PersistentClass;
import com.ixretia.persistence.query.PersistentField;
import com.ixretia.persistence.query.PersistentFieldCollection;
import com.ixretia.persistence.query.PersistentFieldFilter;
import com.ixretia.persistence.query.PersistentFieldFilterImpl;

import java.io.Serializable;

import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.PersistentSequenceStore;
import org.ixretia.wasp.sequence.Sequence;
import org.ixretia.wasp.wsrm.store.InputSequenceStore;
import org.ixretia.wasp.wsrm.store.OutputSequenceStore;
import org.ixretia.wasp.wsrm.store.SequenceMetaData;

public class DbSequenceData implements PersistentSequenceStore.SequenceData, InputSequenceStore.InputSequenceData {

    // cached class literal, resolved lazily by name
    static Class dbSequenceDataClass;

    /**
     * During class initialization the cache is still null, so the class is loaded by name through
     * classForName and stored before PersistentClass.getInstance receives it.
     */
    final static PersistentClass PERS_CLASS = PersistentClass.getInstance(
            dbSequenceDataClass == null ? (dbSequenceDataClass = classForName(
                    "com.ixretia.wasp.persistentstore.DbSequenceData"))
                    : dbSequenceDataClass);

    /**
     * Each name string must match one of the public fields below exactly; LEGTH_FIELD, for
     * instance, maps to length.
     */
    final static PersistentField WASP_INSTANCE_FIELD = PERS_CLASS
            .field("waspInstancePK");

    final static PersistentField ID_FIELD = PERS_CLASS.field("idPK");

    final static PersistentField OUTPUT_FIELD = PERS_CLASS.field("outputPK");

    final static PersistentField ENDPOINT_PATH_FIELD = PERS_CLASS
            .field("endpointPath");

    final static PersistentField PROCESSING_ID_FIELD = PERS_CLASS
            .field("processingId");

    final static PersistentField PROVIDER_NAME_FIELD = PERS_CLASS
            .field("providerName");

    final static PersistentField STATE_FIELD = PERS_CLASS.field("state");

    final static PersistentField EXPIRES_FIELD = PERS_CLASS.field("expires");

    final static PersistentField EXPIRED_FIELD = PERS_CLASS.field("expired");

    final static PersistentField EXPLICIT_CONFIRMATION_FIELD = PERS_CLASS
            .field("explicitConfirmation");

    final static PersistentField LEGTH_FIELD = PERS_CLASS.field("length");

    final static PersistentField CURRENT_LENGTH_FIELD = PERS_CLASS
            .field("currentLength");

    final static PersistentField LAST_MESSAGE_FIELD = PERS_CLASS
            .field("lastMessage");

    final static PersistentField PROVIDER_METADATA_FIELD = PERS_CLASS
            .field("providerMetadata");

    /**
     * Static blocks run in textual order after the field constants, so ID_FIELD is already set
     * here; the filter is a positive one over a collection holding only that field.
     */
    final static PersistentFieldFilter ID_FILTER;
    static {
        PersistentFieldCollection idCol = new PersistentFieldCollection();
        idCol.add(ID_FIELD);
        ID_FILTER = PersistentFieldFilterImpl.getPositiveFilter(idCol);
    }

    /**
     * Built like ID_FILTER, but getNegativeFilter is applied to a collection holding only
     * endpointPath.
     */
    final static PersistentFieldFilter EXCEPT_ENDPOINT_PATH;
    static {
        PersistentFieldCollection endpointPathCol = new PersistentFieldCollection();
        endpointPathCol.add(ENDPOINT_PATH_FIELD);
        EXCEPT_ENDPOINT_PATH = PersistentFieldFilterImpl
                .getNegativeFilter(endpointPathCol);
    }

    public long getCurrentLength() {
        return currentLength;
    }

    public String getEndpointPath() {
        return endpointPath;
    }

    public boolean isExpired() {
        return expired;
    }

    public long getExpires() {
        return expires;
    }

    public boolean isExplicitConfirmation() {
        return explicitConfirmation;
    }

    public String getIdPK() {
        return idPK;
    }

    public boolean isLastMessage() {
        return lastMessage;
    }

    public long getLength() {
        return length;
    }

    public boolean isOutputPK() {
        return outputPK;
    }

    public long getProcessingId() {
        return processingId;
    }

    public Serializable getProviderMetadata() {
        return providerMetadata;
    }

    public String getProviderName() {
        return providerName;
    }

    public int getState() {
        return state;
    }

    /**
     * Messages carry the stored id.
     */
    public String getWireId() {
        // Returns the same value as getIdPK.
        return idPK;
    }

    public SequenceMetaData getSequenceMetaData() {
        // Returns the metadata only when it is a SequenceMetaData; any other type, and null, give
        // null, since instanceof is false for null.
        return providerMetadata instanceof SequenceMetaData ? (SequenceMetaData) providerMetadata : null;
    }

    /**
     * The store keeps no acknowledgement address.
     */
    public String getAcksTo() {
        return null;
    }

    /**
     * A row of an output sequence, as the management selections hand it out.
     */
    static class Output extends DbSequenceData implements OutputSequenceStore.OutputSequenceData {
        /**
         * Copies all fourteen fields from the given row. Output adds no state of its own, so the
         * copy differs from its source only in type, and providerMetadata is shared by reference,
         * not cloned.
         */
        Output(DbSequenceData d) {
            super(d.waspInstancePK, d.outputPK, d.idPK, d.endpointPath, d.processingId, d.providerName, d.state,
                    d.expires, d.expired, d.explicitConfirmation, d.length, d.currentLength, d.lastMessage,
                    d.providerMetadata);
        }
    }

    /**
     * The row as an input or output sequence, after its direction.
     */
    static DbSequenceData withDirection(DbSequenceData row) {
        // An output row becomes a new Output copy, while an input row comes back as the very same
        // object.
        return row.outputPK ? new Output(row) : row;
    }

    // DB persistent fields
    public int waspInstancePK;

    /**
     * withDirection checks this flag, and valueOf fills it from Sequence.isOutput.
     */
    public boolean outputPK; // output or input parameter?

    public String idPK; // sequence id

    public String endpointPath;

    public long processingId;

    public String providerName; // provider name

    /**
     * Holds the int from Sequence.getState().getValue(), not the state object itself.
     */
    public int state; // state

    /**
     * Filled in valueOf from getExpires().getTime().
     */
    public long expires; // expiration

    public boolean expired;

    public boolean explicitConfirmation;

    public long length; // length of message sequence

    public long currentLength; // current length of message sequence

    public boolean lastMessage; // is last message of sequence?

    /**
     * Whatever provider data the sequence held; getSequenceMetaData exposes it only when it is a
     * SequenceMetaData.
     */
    public Serializable providerMetadata;

    // constructor of default values
    public DbSequenceData() {
    }

    /**
     * Assigns each argument to the field of the same name; valueOf and the Output copy both build
     * rows through it.
     */
    DbSequenceData(int waspInstancePK, boolean outputPK, String idPK,
                   String endpointPath, long processingId, String providerName,
                   int state, long expires, boolean expired,
                   boolean explicitConfirmation, long length,
                   long currentLength, boolean lastMessage,
                   Serializable providerMetadata) {
        this.waspInstancePK = waspInstancePK;
        this.outputPK = outputPK;
        this.idPK = idPK;
        this.endpointPath = endpointPath;
        this.processingId = processingId;
        this.providerName = providerName;
        this.state = state;
        this.expires = expires;
        this.expired = expired;
        this.explicitConfirmation = explicitConfirmation;
        this.length = length;
        this.currentLength = currentLength;
        this.lastMessage = lastMessage;
        this.providerMetadata = providerMetadata;
    }

    /**
     * Lists every field; a null string or metadata prints as "null", because
     * StringBuffer.append(Object) goes through String.valueOf.
     */
    public String toString() {
        return new StringBuffer().append("DBSequenceData: idPK=").append(idPK)
                .append(", outputPK=").append(outputPK)
                .append(", waspInstancePK=").append(waspInstancePK)
                .append(", endpointPath=").append(endpointPath)
                .append(", processingId=").append(processingId)
                .append(", providerName=").append(providerName).append(
                        ", state=").append(state).append(", expires=").append(
                        expires).append(", expired=").append(expired).append(
                        ", explicitConfirmation=")
                .append(explicitConfirmation).append(", length=")
                .append(length).append(", currentLength=").append(
                        currentLength).append(", lastMessage=").append(
                        lastMessage).append(", providerMetadata=").append(
                        providerMetadata).toString();
    }

    /**
     * Casts seq to Sequence for most values, so any other ISequence implementation throws
     * ClassCastException, and a null from getExpires would throw NullPointerException at getTime.
     * An output sequence gives outputPK true, which withDirection later turns into an Output.
     */
    static DbSequenceData valueOf(ISequence seq, int waspInstance) {
        return new DbSequenceData(waspInstance, ((Sequence) seq).isOutput(),
                ((Sequence) seq).getID(), seq.getEndpointPath(), seq
                        .getProcessingId(), seq.getProviderName(),
                ((Sequence) seq).getState().getValue(),
                ((Sequence) seq).getExpires().getTime(),
                ((Sequence) seq).isExpired(),
                ((Sequence) seq).isExplicitConfirmation(),
                ((Sequence) seq).getLength(), ((Sequence) seq)
                        .getCurrentLength(), seq.isLastMessage(), seq
                        .getProviderData());

    }

    /**
     * Rethrows ClassNotFoundException as the unchecked NoClassDefFoundError, so it can be called
     * from the PERS_CLASS field initializer, where a checked exception cannot be thrown.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
