/*
 * Holds one sequence's provider state: the message numbers received, the numbers delivered and a
 * cookie string. It is serialized by hand through writeExternal and readExternal. It also acts as
 * a transactional resource. begin, commit and rollback pass through to both LongSets and keep
 * their own snapshot of the cookie.
 */
package org.ixretia.wasp.sequence;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.garnetor.util.LongSet;
import org.ixretia.wasp.transaction.Resource;
import org.ixretia.wasp.wsrm.store.SequenceMetaData;

public class SequenceProviderData implements Externalizable, Resource, SequenceMetaData
{

    static final long serialVersionUID = 2162113686146018303L;

    /**
     * The getters return these live sets, not copies, so callers change them in place; rollback
     * can undo changes only when begin ran first.
     */
    private LongSet received = new LongSet();
    private LongSet delivered = new LongSet();
    private String cookieValue = null;
    /**
     * Snapshot that begin takes. It is not written by writeExternal.
     */
    private String oldCookieValue = null;

    public SequenceProviderData()
    {
    }

    public final LongSet getReceived()
    {
        return received;
    }

    public final LongSet getDelivered()
    {
        return delivered;
    }

    public String getCookieValue()
    {
        return cookieValue;
    }

    public void setCookieValue(String cookieValue)
    {
        this.cookieValue = cookieValue;
    }

    /**
     * Must read in the order writeExternal writes: received, delivered, then the cookie. An
     * IOException on the last read leaves the cookie null.
     */
    public synchronized void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {

        received = (LongSet) in.readObject();
        delivered = (LongSet) in.readObject();
        try {
            cookieValue = (String) in.readObject();
        } catch (IOException e1) {
            // older data may lack the cookie value
            cookieValue = null;
        }
    }
    public synchronized void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeObject(received);
        out.writeObject(delivered);
        out.writeObject(cookieValue);
    }

    public void begin()
    {
        received.begin();
        delivered.begin();
        // LongSet handles its own snapshot, but the String cookie needs this copy so that rollback
        // can restore it.
        oldCookieValue = cookieValue;
    }

    public void commit()
    {
        received.commit();
        delivered.commit();
        // Clears the snapshot so the committed cookie is not held twice.
        oldCookieValue = null;
    }

    public void rollback()
    {
        received.rollback();
        delivered.rollback();
        // If rollback runs without a begin since the last commit, oldCookieValue is null and the
        // cookie becomes null.
        cookieValue = oldCookieValue;
    }

    public String toString() {
        return "received: " + received + ", delivered: " + delivered +
               ", cookieValue: " + cookieValue;
    }

}
