/*
 * Process-wide singleton that maps transaction ids to suspended Transaction objects, shared by the
 * JTA service calls. Every access to the map goes through a synchronized instance method, so
 * concurrent requests see a consistent map.
 */
package com.ixretia.wasp.jta;

import java.util.HashMap;

import javax.transaction.Transaction;

//this class is a repository of transactions keyed by txId
public class TransactionRepository {

    /**
     * Raw map keyed by txId String; putting an id that already exists replaces the earlier
     * transaction.
     */
    HashMap map = new HashMap();

    static volatile TransactionRepository instance = null;

    protected TransactionRepository() {;}

    /**
     * Double-checked locking; the volatile field makes the new instance visible to threads that
     * skip the lock.
     */
    public static TransactionRepository getInstance() {
        if (instance == null) {
            // The lock object is the Class found by name, cached in transactionRepositoryClass
            // after the first lookup.
            synchronized(transactionRepositoryClass == null ? (transactionRepositoryClass = classForName("com.ixretia.wasp.jta.TransactionRepository")) : transactionRepositoryClass) {
                if (instance == null) {
                    instance = new TransactionRepository();
                }
            }
        }
        return instance;
    }

    public synchronized boolean containsTransaction(String id) {
        return map.containsKey(id);
    }

    public synchronized void putTransaction(String id, Transaction t) {
        map.put(id, t);
    }

    public synchronized void removeTransaction(String id) {
        map.remove(id);
    }

    public synchronized Transaction getTransaction(String id) {
        return (Transaction)map.get(id);
    }

    static Class transactionRepositoryClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
