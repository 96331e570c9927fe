// Stand-in for the WS-RM (2005/02) engine's one-way sequence registries, over the sequence registry (Context
// ISequenceRegistry): the sequences of one direction whose id is the wire id; a sequence's WS-RM metadata is its
// provider data (SequenceProviderData).
package com.ixretia.wasp.wsrm.feb2005.sequence;

import java.util.Date;

import org.garnetor.wasp.Context;
import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.ISequenceRegistry;
import org.ixretia.wasp.transaction.PropagationContext;
import org.ixretia.wasp.transaction.Resource;
import org.ixretia.wasp.transaction.ResourceOperationException;
import org.ixretia.wasp.webservice.Processing;
import org.ixretia.wasp.wsrm.feb2005.sequence.IInputSequence;
import org.ixretia.wasp.wsrm.feb2005.sequence.IInputSequenceRegistry;
import org.ixretia.wasp.wsrm.feb2005.sequence.IOneWaySequence;
import org.ixretia.wasp.wsrm.feb2005.sequence.IOneWaySequenceRegistry;
import org.ixretia.wasp.wsrm.feb2005.sequence.IOutputSequence;
import org.ixretia.wasp.wsrm.feb2005.sequence.IOutputSequenceRegistry;
import org.ixretia.wasp.wsrm.sequence.SequenceException;
import org.ixretia.wasp.wsrm.store.SequenceMetaData;

public abstract class OneWaySequenceRegistryImpl implements IOneWaySequenceRegistry {
    private final boolean output;

    OneWaySequenceRegistryImpl(boolean output) {
        this.output = output;
    }

    static ISequenceRegistry registry() throws SequenceException {
        ISequenceRegistry registry = (ISequenceRegistry) Context.getInstance(ISequenceRegistry.class.getName());
        if (registry == null) throw new SequenceException("No sequence registry");
        return registry;
    }

    public Object invocationTemplate(final Checker checker, final Worker worker, PropagationContext.TransactionListener listener)
            throws SequenceException {
        try {
            return registry().invocationTemplate(checker == null ? null : new ISequenceRegistry.Checker() {
                public boolean check() throws SequenceException {
                    return checker.check();
                }
            }, new ISequenceRegistry.Worker() {
                public Object work() throws org.ixretia.wasp.sequence.SequenceException {
                    try {
                        return worker.work();
                    } catch (ResourceOperationException e) {
                        throw new SequenceException(e);
                    }
                }
            }, listener);
        } catch (SequenceException e) {
            throw e;
        } catch (org.ixretia.wasp.sequence.SequenceException e) {
            throw new SequenceException(e);
        }
    }

    public IOneWaySequence getSequenceFromWireId(String wireId) throws SequenceException {
        try {
            ISequence sequence = registry().getSequence(wireId, output);
            return sequence == null ? null : wrap(sequence);
        } catch (SequenceException e) {
            throw e;
        } catch (org.ixretia.wasp.sequence.SequenceException e) {
            throw new SequenceException(e);
        }
    }

    IOneWaySequence load(String wireId, Processing processing) throws SequenceException {
        try {
            ISequence sequence = registry().getSequence(wireId, false, processing, output);
            if (sequence == null) throw new SequenceException("No " + (output ? "output" : "input") + " sequence " + wireId);
            return wrap(sequence);
        } catch (SequenceException e) {
            throw e;
        } catch (org.ixretia.wasp.sequence.SequenceException e) {
            throw new SequenceException(e);
        }
    }

    abstract IOneWaySequence wrap(ISequence sequence);

    /** The input sequences. */
    public static class Input extends OneWaySequenceRegistryImpl implements IInputSequenceRegistry {
        public Input() {
            super(false);
        }

        public IInputSequence loadSequenceFromWireId(String wireId, Processing processing) throws SequenceException {
            return (IInputSequence) load(wireId, processing);
        }

        IOneWaySequence wrap(ISequence sequence) {
            return new InputSequence(sequence);
        }
    }

    /** The output sequences. */
    public static class Output extends OneWaySequenceRegistryImpl implements IOutputSequenceRegistry {
        public Output() {
            super(true);
        }

        public IOutputSequence loadSequenceFromWireId(String wireId, Processing processing) throws SequenceException {
            return (IOutputSequence) load(wireId, processing);
        }

        IOneWaySequence wrap(ISequence sequence) {
            return new OutputSequence(sequence);
        }
    }

    /** A sequence of the registry seen as a one-way sequence; as a resource it begins, commits and rolls back with it. */
    static class OneWaySequence implements IOneWaySequence {
        final ISequence sequence;

        OneWaySequence(ISequence sequence) {
            this.sequence = sequence;
        }

        public SequenceMetaData getMetaData() {
            return (SequenceMetaData) sequence.getProviderData();
        }

        public void begin() {
            if (sequence instanceof Resource) ((Resource) sequence).begin();
        }

        public void commit() {
            if (sequence instanceof Resource) ((Resource) sequence).commit();
        }

        public void rollback() {
            if (sequence instanceof Resource) ((Resource) sequence).rollback();
        }

        public String getID() {
            return sequence.getID();
        }

        public boolean isOutput() {
            return sequence.isOutput();
        }

        public State getState() {
            return sequence.getState();
        }

        public Date getExpires() {
            return sequence.getExpires();
        }

        public boolean isExpired() {
            return sequence.isExpired();
        }

        public boolean isExplicitConfirmation() {
            return sequence.isExplicitConfirmation();
        }

        public long getLength() {
            return sequence.getLength();
        }

        public long getCurrentLength() {
            return sequence.getCurrentLength();
        }
    }

    static class InputSequence extends OneWaySequence implements IInputSequence {
        InputSequence(ISequence sequence) {
            super(sequence);
        }
    }

    static class OutputSequence extends OneWaySequence implements IOutputSequence {
        OutputSequence(ISequence sequence) {
            super(sequence);
        }
    }
}
