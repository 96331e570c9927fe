// Stand-in for the WS-RM (2005/02) engine's registry of input sequences.
package org.ixretia.wasp.wsrm.feb2005.sequence;

import org.ixretia.wasp.webservice.Processing;
import org.ixretia.wasp.wsrm.sequence.SequenceException;

public interface IInputSequenceRegistry extends IOneWaySequenceRegistry {

    /** The sequence of the wire id, bound to the processing; a SequenceException when there is none. */
    IInputSequence loadSequenceFromWireId(String wireId, Processing processing) throws SequenceException;
}
