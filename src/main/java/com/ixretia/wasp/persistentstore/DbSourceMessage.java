/*
 * Maps one stored source message to a database row, with its instance, sequence id and message
 * number, flags, reschedule time and two serialized payloads. The static descriptors name the
 * public fields by string. The filters built from them let callers load only some columns, such as
 * the active flag or the payload, instead of the whole row.
 */
package com.ixretia.wasp.persistentstore;

import com.ixretia.persistence.query.PersistentClass;
import com.ixretia.persistence.query.PersistentField;
import com.ixretia.persistence.query.PersistentFieldCollection;
import com.ixretia.persistence.query.PersistentFieldFilter;
import com.ixretia.persistence.query.PersistentFieldFilterImpl;

import java.io.Externalizable;

/**
 * Database representation of a source message.
 *  
 */
public class DbSourceMessage {
	
	// PERSISTENCE 
	
	/**
	 * The database-mapped class descriptor.
	 */
	final static PersistentClass PERS_CLASS =
		PersistentClass.getInstance(DbSourceMessage.class);
	
	/**
	 * The database-mapped table name for the class.
	 */
	final static String TABLE_NAME = 
		PERS_CLASS.getName();
 
	/**
	 * Each string must equal the name of the public field below, for example "waspInstancePK". A
	 * field renamed without its string loses the mapping.
	 */
	final static PersistentField WASP_INSTANCE_FIELD = PERS_CLASS.field("waspInstancePK"); 
	final static PersistentField SEQUENCE_ID_FIELD = PERS_CLASS.field("sequenceIdPK");
	final static PersistentField MSG_NUM_FIELD = PERS_CLASS.field("messageNumberPK");
	final static PersistentField BLOCKED_FIELD = PERS_CLASS.field("blocked");
	final static PersistentField ACTIVE_FIELD = PERS_CLASS.field("active");
	final static PersistentField TIME_FIELD = PERS_CLASS.field("timeToReschedule");
	final static PersistentField METADATA_FIELD = PERS_CLASS.field("metadata");
	final static PersistentField MESSAGE_FIELD = PERS_CLASS.field("message");
	
	/**
	 * Assigned in the static block below, which runs after the field descriptors above are
	 * initialised, so the collections are built from non-null fields.
	 */
	final static PersistentFieldFilter ACTIVE_FILTER;
	final static PersistentFieldFilter TIME_ACTIVE_FILTER;
	final static PersistentFieldFilter METADATA_FILTER;
	final static PersistentFieldFilter MESSAGE_FILTER;
	
	static {
		// field filters for loading only parts of a message
		PersistentFieldCollection col = new PersistentFieldCollection();
		col.add(ACTIVE_FIELD);
		ACTIVE_FILTER = PersistentFieldFilterImpl.getPositiveFilter(col);
		
		// A fresh collection for each filter keeps one filter's fields out of the next filter.
		col = new PersistentFieldCollection();
		col.add(TIME_FIELD);
		// The reschedule time is loaded together with the active flag, so both can be read from
		// one partial load.
		col.add(ACTIVE_FIELD);
		TIME_ACTIVE_FILTER = PersistentFieldFilterImpl.getPositiveFilter(col);

		col = new PersistentFieldCollection();
		col.add(METADATA_FIELD);
		METADATA_FILTER = PersistentFieldFilterImpl.getPositiveFilter(col);
		
		col = new PersistentFieldCollection();
		col.add(MESSAGE_FIELD);
		MESSAGE_FILTER = PersistentFieldFilterImpl.getPositiveFilter(col);
	}


	public int waspInstancePK;
	public String sequenceIdPK;
	public long messageNumberPK;
	public boolean blocked;
	public boolean active;
	public long timeToReschedule;
	public Externalizable metadata;
	public Externalizable message;

	/**
	 * Default constructor.
	 */
	public DbSourceMessage() {
	}

	/**
	 * Sets every column at once. The no-argument constructor leaves all fields at their defaults.
	 */
	DbSourceMessage(
		int waspInstance,
		String sequenceIdPK,
		long msgNumPK,
		boolean blocked,
		boolean active,
		long timeToReschedule,
		Externalizable metadata,
		Externalizable message) {
		super();
		this.waspInstancePK = waspInstance;
		this.sequenceIdPK = sequenceIdPK;
		this.messageNumberPK = msgNumPK;
		this.blocked = blocked;
		this.active = active;
		this.timeToReschedule = timeToReschedule;
		this.metadata = metadata;
		this.message = message;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Prints the id and number as "seq-num", for example "DbSourceMessage: s1-5 (seq-num),
		// waspInstance=2, …". Both payloads are printed through their own toString.
		return new StringBuffer().append("DbSourceMessage: ").
			append(sequenceIdPK).append("-").append(messageNumberPK).append(" (seq-num)").
			append(", waspInstance=").append(waspInstancePK).
			append(", blocked=").append(blocked).
			append(", active=").append(active).
			append(", timeToReschedule=").append(timeToReschedule).
			append(", metadata=").append(metadata).
			append(", message=").append(message).toString();
	}
}
