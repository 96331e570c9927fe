/*
 * Maps one stored destination message to a persistent class whose fields are looked up by name,
 * and defines three single-field filters over the marked, message and active fields. A row is
 * keyed by WASP instance, sequence id and message number, and carries the blocked, active and
 * marked flags, a receive time and an Externalizable message body.
 */
package com.ixretia.wasp.persistentstore;

import com.ixretia.persistence.query.PersistentClass;
import com.ixretia.persistence.query.PersistentField;
import com.ixretia.persistence.query.PersistentFieldCollection;
import com.ixretia.persistence.query.PersistentFieldFilter;
import com.ixretia.persistence.query.PersistentFieldFilterImpl;

import java.io.Externalizable;

/**
 *  Represent message from storage.
 */
public class DbDestinationMessage {

    /**
     * Loads this class through classForName and caches it in destinationMessageClass; this works
     * during static initialization because destinationMessageClass is declared later with no
     * initializer, so the value assigned here is not reset afterwards.
     */
    final static PersistentClass PERS_CLASS = PersistentClass.getInstance(
                                                                           DbDestinationMessage.destinationMessageClass == null ? (DbDestinationMessage.destinationMessageClass = classForName(
                                                                                                                                          "com.ixretia.wasp.persistentstore.DbDestinationMessage")) : DbDestinationMessage.destinationMessageClass);

    final static String TABLE_NAME = PERS_CLASS.getName();

    /**
     * Each string names one of the public fields declared below, so both sides must stay in step
     * whenever either is renamed.
     */
    final static PersistentField WASP_INSTANCE_FIELD = PERS_CLASS.field("waspInstancePK");
    final static PersistentField SEQUENCE_ID_FIELD = PERS_CLASS.field("sequenceIdPK");
    final static PersistentField MSG_NUM_FIELD = PERS_CLASS.field("messageNumberPK");
    final static PersistentField BLOCKED_FIELD = PERS_CLASS.field("blocked");
    final static PersistentField ACTIVE_FIELD = PERS_CLASS.field("active");
    final static PersistentField TIME_FIELD = PERS_CLASS.field("timeWhenReceived");
    final static PersistentField MARKED_FIELD = PERS_CLASS.field("marked");
    final static PersistentField MESSAGE_FIELD = PERS_CLASS.field("message");

    final static PersistentFieldFilter ACTIVE_FILTER;
    final static PersistentFieldFilter MARKED_FILTER;
    final static PersistentFieldFilter MESSAGE_FILTER;
    static {
        PersistentFieldCollection col = new PersistentFieldCollection();
        col.add(MARKED_FIELD);
        MARKED_FILTER = PersistentFieldFilterImpl.getPositiveFilter(col);

        col = new PersistentFieldCollection();
        col.add(MESSAGE_FIELD);
        MESSAGE_FILTER = PersistentFieldFilterImpl.getPositiveFilter(col);

        col = new PersistentFieldCollection();
        col.add(ACTIVE_FIELD);
        ACTIVE_FILTER = PersistentFieldFilterImpl.getPositiveFilter(col);
    }

    /** Persistent fields
     */
    public int waspInstancePK;
    public String sequenceIdPK;
    public long messageNumberPK;
    public boolean blocked;
    public boolean active;
    public long timeWhenReceived;
    public boolean marked;
    public Externalizable message;

    public DbDestinationMessage() {
    }

    /**
     * Package-private constructor that sets every persistent field, whereas the public no-argument
     * constructor leaves them all at Java defaults.
     */
    DbDestinationMessage(int waspInstancePK, String sequenceIdPK, long messageNumberPK,
                         boolean blocked, boolean active, long timeWhenReceived, boolean marked, Externalizable message) {
        this.waspInstancePK = waspInstancePK;
        this.sequenceIdPK = sequenceIdPK;
        this.messageNumberPK = messageNumberPK;
        this.blocked = blocked;
        this.active = active;
        this.timeWhenReceived = timeWhenReceived;
        this.marked = marked;
        this.message = message;
    }

    public String toString() {
        return "DbDestinationMessage: " + sequenceIdPK + "-" + messageNumberPK + " (seq-num) "
               + ", waspInstance=" + waspInstancePK + ", blocked=" + blocked + ", active=" + active
               + ", marked=" + marked + ", timeWhenReceived=" + timeWhenReceived + ", message="
               + message;
    }

    static Class destinationMessageClass;

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so
     * the method can be called from a static field initializer.
     */
    static Class classForName(String clsName) {
        try {
            return Class.forName(clsName);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
