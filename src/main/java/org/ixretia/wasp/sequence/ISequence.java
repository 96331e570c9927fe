package org.ixretia.wasp.sequence;

import java.io.Serializable;

import org.ixretia.wasp.webservice.Processing;

/**
 * A sequence held by the sequence registry, bound to the processing (endpoint or client) that
 * works with it.
 */
public interface ISequence extends Sequence {

    Processing getProcessing();

    /** The id that ISequenceRegistry.registerSequenceForProcessing gave the processing. */
    long getProcessingId();

    String getEndpointPath();

    String getProviderName();

    void setProviderName(String providerName) throws SequenceException;

    boolean isLastMessage();

    /** The provider's data of this sequence, kept in the store with it. */
    Serializable getProviderData();

    void lock();

    void unlock();

    /** Ends the registry's use of this sequence object; the stored sequence stays. */
    void release();
}
