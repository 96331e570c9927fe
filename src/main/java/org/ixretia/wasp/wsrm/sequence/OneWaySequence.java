package org.ixretia.wasp.wsrm.sequence;

import org.ixretia.wasp.sequence.Sequence;

/**
 * A sequence that carries messages one way; its State is Sequence.State.
 */
public interface OneWaySequence extends Sequence {
}
