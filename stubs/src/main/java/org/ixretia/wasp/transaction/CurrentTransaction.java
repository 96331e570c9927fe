// Stand-in for the server core's transaction template API (org.ixretia.wasp.transaction).
package org.ixretia.wasp.transaction;

/** Limits the number of template transactions that run at the same time. */
public final class CurrentTransaction {
    private static int maxTransactions = 100;
    private static int running = 0;

    private CurrentTransaction() {
    }

    public static synchronized int getMaximumTransactions() {
        return maxTransactions;
    }

    public static synchronized void setMaximumTransactions(int max) {
        maxTransactions = max;
        CurrentTransaction.class.notifyAll();
    }

    /** Waits until fewer than the maximum number of transactions run, then counts one more. */
    static synchronized void enter() throws InterruptedException {
        while (running >= maxTransactions) {
            CurrentTransaction.class.wait();
        }
        running++;
    }

    static synchronized void leave() {
        running--;
        CurrentTransaction.class.notifyAll();
    }
}
