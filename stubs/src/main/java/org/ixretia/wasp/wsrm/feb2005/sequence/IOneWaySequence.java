// Stand-in for the WS-RM (2005/02) engine's one-way sequence: a sequence of the sequence registry with its WS-RM
// metadata; a transaction resource.
package org.ixretia.wasp.wsrm.feb2005.sequence;

import org.ixretia.wasp.transaction.Resource;
import org.ixretia.wasp.wsrm.sequence.OneWaySequence;
import org.ixretia.wasp.wsrm.store.SequenceMetaData;

public interface IOneWaySequence extends OneWaySequence, Resource {

    SequenceMetaData getMetaData();
}
