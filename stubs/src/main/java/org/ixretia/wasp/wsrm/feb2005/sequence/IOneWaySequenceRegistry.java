// Stand-in for the WS-RM (2005/02) engine's registry of one-way sequences of one direction, by the id the messages
// carry (wire id); its work runs in the sequence registry's transaction template.
package org.ixretia.wasp.wsrm.feb2005.sequence;

import org.ixretia.wasp.transaction.ResourceOperationException;
import org.ixretia.wasp.transaction.PropagationContext;
import org.ixretia.wasp.wsrm.sequence.SequenceException;

public interface IOneWaySequenceRegistry {

    interface Checker extends org.ixretia.wasp.transaction.Checker {
        boolean check() throws SequenceException;
    }

    interface Worker extends org.ixretia.wasp.transaction.Worker {
        Object work() throws SequenceException, ResourceOperationException;
    }

    Object invocationTemplate(Checker checker, Worker worker, PropagationContext.TransactionListener listener) throws SequenceException;

    /** The sequence of the wire id, or null. */
    IOneWaySequence getSequenceFromWireId(String wireId) throws SequenceException;
}
