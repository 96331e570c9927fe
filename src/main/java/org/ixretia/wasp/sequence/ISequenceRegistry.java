/*
 * Declares the registry that creates and looks up sequences by id and by direction, where the
 * outgoing flag separates input from output sequences with the same id. Most lookups also take the
 * Processing the sequence belongs to. Providers are kept under names, and listeners are kept per
 * Processing. Processings are registered for a numeric id that getProcessing later resolves.
 * invocationTemplate takes a checker, a worker and a transaction listener.
 */
package org.ixretia.wasp.sequence;

import org.ixretia.wasp.transaction.PropagationContext;
import org.ixretia.wasp.webservice.Processing;

public interface ISequenceRegistry
{

    /**
     * Holds this interface's fully qualified name as a string constant.
     */
    public static final String CORE_SEQUENCE_REGISTRY = "org.ixretia.wasp.sequence.ISequenceRegistry";

    /**
     * Narrows the transaction Checker so that check can throw SequenceException.
     */
    public interface Checker extends org.ixretia.wasp.transaction.Checker 
    {
        public boolean check() throws SequenceException;
    }
    
    /**
     * Narrows the transaction Worker so that work can throw SequenceException and return any
     * Object.
     */
    public interface Worker extends org.ixretia.wasp.transaction.Worker 
    {
        public Object work() throws SequenceException;
    }


    public ISequence createSequence(String id,
                                    boolean outgoing,
                                    Processing processing,
                                    boolean expectedInSystem)
            throws SequenceException;

    /**
     * Besides the id and direction, takes the owning Processing and a canExpire flag.
     */
    public ISequence getSequence(String id, 
                                 boolean outgoing,
                                 Processing processing,
                                 boolean canExpire)
            throws SequenceException;

    /**
     * Shorter lookup that takes only the id and direction, without a Processing or an expiry flag.
     */
    public ISequence getSequence(final String id, 
                                 boolean outgoing) 
            throws SequenceException;

    public ISequence[] getOutputSequences(String inputSequenceId, Processing processing)
            throws SequenceException;

    /**
     * Unlike createSequence, takes the name of a provider instance along with the id, Processing
     * and direction.
     */
    public ISequence getAndCreateSequence(String id,
                                          Processing processing,
                                          String providerInstanceName,
                                          boolean outgoing)
            throws SequenceException;

    /**
     * Providers are keyed by name, and removeProvider takes the same name.
     */
    public void addProvider(String name, Provider provider);

    public void removeProvider(String name);

    public Object invocationTemplate(Checker checker, Worker worker, PropagationContext.TransactionListener txListener)
            throws SequenceException;

    public void addSequenceListener(SequenceListener listener, Processing proc);

    public void removeSequenceListener(SequenceListener listener, Processing proc);

    /**
     * Return Processing object for processingId.
     * @param processingId Id of the Processing
     * @return Processing with processingId
     * @throws IllegalArgumentException throws when processing is not found.
     */
    public Processing getProcessing(long processingId);

    /**
     * Register Processing for sequences by DCM.
     * @param processing Processing to register
     * @return ProcessingId
     */
    public long registerSequenceForProcessing(Processing processing) throws SequenceException;

    /**
     * Unregister Processing for sequences by DCM.
     * @param processing Processing to unregister
     */
    public void unregisterSequenceForProcessing(Processing processing) throws SequenceException;
}
