/*
 * Keeps a named expiration queue in a persistent store and runs a daemon thread that expires each
 * sequence once its time is due. insert and update write entries through the store. update then
 * wakes the waiting threads, either at once or when the enclosing transaction commits through the
 * shared resource. Every queue instance waits and notifies on the class object, so one commit
 * wakes all of them. start must come before run, and stop clears the thread field to end the loop.
 */
package com.ixretia.wasp.sequence;

import com.garnetor.debug.Category;

import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.PersistentSequenceStore;
import org.ixretia.wasp.sequence.SequenceException;
import org.ixretia.wasp.sequence.SequenceQueue;
import org.ixretia.wasp.transaction.PropagationContext;
import org.ixretia.wasp.transaction.Resource;
import org.ixretia.wasp.transaction.ResourceOperationException;
import org.ixretia.wasp.transaction.Template;

/**
 * The expiration queue: its entries are kept in the persistent store under the queue's name, with
 * the negated expiry time as priority, so the first entry is the sequence that expires first. A
 * thread of its own expires each sequence when its time comes.
 */
class SequenceQueueImpl implements SequenceQueue, Runnable {
    private static final Category log = Category.getCategory(SequenceQueueImpl.class.getName());

    /** Wakes the queues when a transaction that changed them commits. */
    private static final Resource resource = new Resource() {
        public void begin() {
        }

        public void commit() {
            synchronized (SequenceQueueImpl.class) {
                SequenceQueueImpl.class.notifyAll();
            }
        }

        public void rollback() {
        }
    };

    private final PersistentSequenceStore store;
    private final SequenceRegistryImpl registry;
    private final String name;
    /**
     * Volatile so that the run loop sees the null written by stop from another thread.
     */
    private volatile Thread thread;

    SequenceQueueImpl(PersistentSequenceStore store, SequenceRegistryImpl registry, String name) {
        this.store = store;
        this.registry = registry;
        this.name = name;
    }

    static Resource getResource() {
        return resource;
    }

    public void insert(ISequence sequence, long priority) throws SequenceException {
        try {
            store.enqueueSequence(sequence.getID(), sequence.isOutput(), name, priority);
        } catch (ResourceOperationException e) {
            throw new SequenceException(e);
        }
    }

    public void update(ISequence sequence, long priority) throws SequenceException {
        try {
            store.updateSequence(sequence.getID(), sequence.isOutput(), name, priority);
            // the thread looks at the queue again once the change is committed
            if (PropagationContext.getCurrent() != null) {
                // Registering the resource delays the wake-up until commit, so the thread does not
                // reread the queue before the change is visible.
                Template.registerNewResource(resource);
            } else {
                resource.commit();
            }
        } catch (ResourceOperationException e) {
            throw new SequenceException(e);
        }
    }

    public synchronized void start() {
        thread = new Thread(this, name);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        Thread t = thread;
        // The field is cleared before the interrupt, so the loop also ends if the interrupt
        // arrives outside wait.
        thread = null;
        if (t != null) {
            t.interrupt();
        }
    }

    public void run() {
        // A later start replaces the field, and an older thread then leaves this loop.
        while (thread == Thread.currentThread()) {
            try {
                PersistentSequenceStore.QueueRecord first = store.getFirstSequence(name);
                // With priority -1000 and a current time of 400, wait is 600 ms. An empty queue
                // waits 60000 ms.
                long wait = first == null ? 60000 : -first.getPriority() - System.currentTimeMillis();
                if (first != null && wait <= 0) {
                    registry.expire(first.getID(), first.isOutput());
                    // Skipping the wait rereads the head at once, so several overdue entries
                    // expire one after another.
                    continue;
                }
                synchronized (SequenceQueueImpl.class) {
                    SequenceQueueImpl.class.wait(Math.min(wait, 60000));
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                log.error("Sequence expiration failed", e);
                try {
                    // The one-second pause keeps a store that keeps failing from turning this into
                    // a tight loop.
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }
}
