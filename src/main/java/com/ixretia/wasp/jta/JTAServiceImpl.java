package com.ixretia.wasp.jta;

import com.garnetor.debug.Category;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.garnetor.webservice.CallContext;

public class JTAServiceImpl {

    private static final Category log = Category.getCategory("com.ixretia.wasp.jta.JTAServiceImpl");

    protected String getTxId() {
        CallContext callCtx = CallContext.getInstance();
        return (String)callCtx.get(TxConstants.TX_ID_NAME);
    }

    public synchronized void begin() throws NotSupportedException, SystemException {        
        String txId = getTxId();        
        if (txId == null) { 
            throw new SystemException("Cannot get transaction id from headers, transaction cannot begin");
        }

        //there should be no transaction associated with this txId
        if (TransactionRepository.getInstance().containsTransaction(txId)) {
            //the client started two transactions with the same id
            throw new SystemException("Cannot start the same transaction twice");
        }

        //if no transaction found, create new TrasactionManager
        TransactionManager tm = TxManagerWrapper.getNewTxManager();

        if (tm == null) {
            throw new SystemException("Unable to create transaction manager, transaction cannot begin");
        }
        //begin new transaction, which in fact means that a new transaction will be associated with this manager
        tm.begin();
        //get the transaction-which is in fact already started
        Transaction t = tm.suspend();
        //if transaction was started successfully
        if (t != null) {
            //associate new transaction with specific txId
            TransactionRepository.getInstance().putTransaction(txId, t);
        } else {
            throw new SystemException("Unable to suspend transaction");
        }
        return;
    }


    public synchronized void commit() throws
            RollbackException,
            HeuristicMixedException,
            HeuristicRollbackException,
            SecurityException,
            IllegalStateException,
            SystemException {
        String txId = getTxId();
        //no txId means, that this JTA service was not called earlier. If JTA Service was not called earlier, it also means
        //that the method begin() was not called. This means that that this commit() should throw an exception.
        if (txId == null) {
            throw new SystemException("Cannot get transaction id from headers, call UserTransaction.begin() at first");
        }
        //try to get the appropriated transaction
        Transaction t = TransactionRepository.getInstance().getTransaction(txId);
        if (t == null) {
            throw new SystemException("No transaction associated with " + txId);
        }
        try {
            //commit the transaction
            t.commit();
        } finally {
            //we don't need to hold this transaction anymore, committed or rolled back: remove it
            TransactionRepository.getInstance().removeTransaction(txId);
            finish();
        }
    }

    public synchronized int getStatus() throws SystemException {
        String txId = getTxId();
        //no txId means, that this JTA service was not called earlier. If JTA Service was not called earlier, it also means
        //that the method begin() was not called. This means that that this getStatus() should throw an exception.
        if (txId == null) {
            throw new SystemException("Cannot get transaction id from headers, call UserTransaction.begin() at first");
        }
        //try to get the appropriated transaction
        Transaction t = TransactionRepository.getInstance().getTransaction(txId);
        if (t == null) {
            throw new SystemException("No transaction assciated with " + txId);
        }
        return t.getStatus();
    }

    public synchronized void rollback() throws
            IllegalStateException,
            SecurityException,
            SystemException {
        String txId = getTxId();
        //no txId means, that this JTA service was not called earlier. If JTA Service was not called earlier, it also means
        //that the method begin() was not called. This means that that this rollback() should throw an exception.
        if (txId == null) {
            throw new SystemException("Cannot get transaction id from headers, call UserTransaction.begin() at first");
        }
        //try to get the appropriated transaction
        Transaction t = TransactionRepository.getInstance().getTransaction(txId);
        if (t == null) {
            throw new SystemException("No transaction associated with " + txId);
        }
        try {
            //rollback the transaction
            t.rollback();
        } finally {
            //remove the transaction from the repository, because we don't need it anymore.
            TransactionRepository.getInstance().removeTransaction(txId);
            finish();
        }
    }

    private void finish() {
        //following line sets txId to null
        TxIdHolder.setTxId(null);

    }

    public synchronized void setRollbackOnly() throws
            IllegalStateException,
            SystemException {
        String txId = getTxId();
        //no txId means, that this JTA service was not called earlier. If JTA Service was not called earlier, it also means
        //that the method begin() was not called. This means that that this setRollbackOnly() should throw an exception.
        if (txId == null) {
            throw new SystemException("Cannot get transaction id from headers, call UserTransaction.begin() at first");
        }
        //try to get the appropriated transaction
        Transaction t = TransactionRepository.getInstance().getTransaction(txId);
        
        if (t == null) {
            throw new SystemException("No transaction associated with " + txId);
        }
        t.setRollbackOnly();
        //the transaction stays in the repository
        
    }


    public synchronized void setTransactionTimeout(int seconds) throws
            SystemException {
       
        String txId = getTxId();
        //no txId means, that this JTA service was not called earlier. If JTA Service was not called earlier, it also means
        //that the method begin() was not called. This means that this setTransactionTimeout should throw an exception.
        if (txId == null) {
            throw new SystemException("Cannot get transaction id from headers, call UserTransaction.begin() at first");
        }
        //try to get the appropriated transaction
        Transaction t = TransactionRepository.getInstance().getTransaction(txId);
        if (t == null) {
            throw new SystemException("No transaction associated with " + txId);
        }
        //we also need to get the appropriate transaction manager for resuming the transaction
        TransactionManager tm = TxManagerWrapper.getTxManager();
        //resume the transaction
        try {
            tm.resume(t);
        } catch (InvalidTransactionException e) {
            log.error("", e);
            throw new SystemException(e.toString());
        }
        //remove the transaction from the repository, the suspended one is put back below
        TransactionRepository.getInstance().removeTransaction(txId);
        try {
            //set transaction's timeout
            tm.setTransactionTimeout(seconds);
        } finally {
            //suspend the transaction again
            t = tm.suspend();
            //put it again to the repository
            TransactionRepository.getInstance().putTransaction(txId, t);
        }

    }

}
