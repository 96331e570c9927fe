/*
 * Builds the objects that the persistent store tests hand to the stores. Msg carries one string
 * through Java externalization. sequence returns an ISequence that varies only in the id,
 * direction and endpoint it is given, so stored rows differ only by those three values. Every
 * other getter returns a constant, and lock, unlock, release and setProviderName do nothing.
 */
package com.ixretia.wasp.persistentstore;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Date;

import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.SequenceProviderData;
import org.ixretia.wasp.webservice.Processing;

/** Test helper: a sequence to store, as a reliable messaging provider hands it in, and a stored message. */
public class StoredItems {

    /** A message (or metadata) of the stores. */
    public static class Msg implements Externalizable {
        public String text;

        /**
         * Externalizable needs a public no-argument constructor, because deserialization builds
         * the object with it before calling readExternal.
         */
        public Msg() {
        }

        public Msg(String text) {
            this.text = text;
        }

        public void writeExternal(ObjectOutput out) throws IOException {
            // writeUTF needs a non-null string, so a Msg made with the no-argument constructor and
            // never given text cannot be written.
            out.writeUTF(text);
        }

        public void readExternal(ObjectInput in) throws IOException {
            // Reads the single UTF string that writeExternal wrote, in the same order.
            text = in.readUTF();
        }
    }

    /** An active sequence of the endpoint, of length 3, expiring in 2100. */
    public static ISequence sequence(final String id, final boolean output, final String endpoint) {
        // Each call builds a new anonymous object, so two sequences with the same arguments are
        // still distinct instances.
        return new ISequence() {
            public Processing getProcessing() {
                return null;
            }

            public long getProcessingId() {
                return 4;
            }

            public String getEndpointPath() {
                return endpoint;
            }

            public String getProviderName() {
                return "test";
            }

            public void setProviderName(String providerName) {
            }

            public boolean isLastMessage() {
                return false;
            }

            public Serializable getProviderData() {
                // A new SequenceProviderData is returned on every call, so a caller that changes
                // one does not change what later calls return.
                return new SequenceProviderData();
            }

            public void lock() {
            }

            public void unlock() {
            }

            public void release() {
            }

            public String getID() {
                return id;
            }

            public boolean isOutput() {
                return output;
            }

            public State getState() {
                return State.ACTIVE;
            }

            // A fresh Date is built on each call, so a caller that mutates it does not shift the
            // sequence's expiry.
            public Date getExpires() {
                return new Date(4102444800000L);
            }

            public boolean isExpired() {
                return false;
            }

            public boolean isExplicitConfirmation() {
                return true;
            }

            public long getLength() {
                return 3;
            }

            public long getCurrentLength() {
                return 3;
            }
        };
    }
}
