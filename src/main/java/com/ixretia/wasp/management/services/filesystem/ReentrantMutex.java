/*
 * A lock the holding thread can take again: each down by the owner lowers count, and matching up
 * calls restore it, waking one waiter and clearing the owner when count goes from 0 to 1.
 */
package com.ixretia.wasp.management.services.filesystem;

public class ReentrantMutex {
    protected int count;
    protected Thread owner;

    public ReentrantMutex() {
        this(1);
    }

    protected ReentrantMutex(int count) {
        this.count = count;
        owner = null;
    }

    public synchronized void down() {
        try {
            Thread current = Thread.currentThread();

            if (!current.equals(owner)) {
                while (count <= 0) {
                    super.wait();
                }

                owner = current;
            }

            count--;
        } catch (InterruptedException ie) {
            down();
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void up() {
        if (count == 0) {
            super.notify();
            owner = null;
        }

        count++;
    }
}
