package com.ixretia.wasp.jta;

import com.garnetor.debug.Category;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.Registry;

/**
 * Implementation of UserTransaction suitable for calling on client side<br>
 * <br>
 * It is used in order to be able to change transaction state from client side
 * <br> initialization must be invoked to specify the server of a transaction
 * <br> method invocation uses a standard UserTransaction stub based on WSDL
 * and provided URI<br> transaction manager calls are performed on a server
 * having an address same as we are calling for invocation<br> (service URI
 * for invocation. /internal/jta/wsdl must be invoked<br> 
 */

public class UserTransactionCaller
        implements UserTransaction  
    {
    /**
     * Incremented on every id but not used to build the id.
     */
    private static volatile int myCounter = 0;

    private static final SecureRandom txIdRandom = new SecureRandom ();

    String connectorURI = null;
    private static final Category log =
            Category.getCategory ("com.ixretia.wasp.jta.UserTransactionCaller");

    /**
     * Null before begin() and after commit() or rollback(); every other operation checks it first.
     */
    UserTransaction utStub = null;

    /**
     * Set a transaction server to perform operations on
     * @param connectorURI - transaction server
     */
    public void init (String connectorURI) {
        this.connectorURI = connectorURI;
    }

    /**
     * transaction context must be align before invocation
     */
    public void setup () {
        /**
         * set the ID of transaction - every invocation of ServiceClient from
         * the same thread is bound to this transaction
         */
        String txId = getTxId ();
        // Set before the lookup, so it stays set even when the lookup fails.
        TxIdHolder.setTxId (txId);

        /**
         * internal JTA services to be used according to transaction server URL
         */

        String txUri = "/internal/jta-dl/wsdl";

        if (connectorURI == null)
            throw new RuntimeException ("The connector URI cannot be null");
        // Must be tested before evalConnectorURI strips the suffix it looks for.
        if (connectorURI.endsWith ("/internal/jndi/wsdl")) {
            txUri = "/internal/jta/wsdl";
        }

        String connectorURI = evalConnectorURI (this.connectorURI);

        /**
         * note: UserTransaction will get the TX manager of a same server as we are
         * invoking!!
         */
        try {
            // The UserTransaction class is resolved once and cached. Concurrent first calls just
            // resolve the same class twice.
            utStub = (UserTransaction) Registry.lookup (
                    connectorURI + txUri,
                    userTransactionClass == null ? (userTransactionClass =
                    classForName ("javax.transaction.UserTransaction")) :
                    userTransactionClass);
        }
        catch (LookupException e) {
            // A failed lookup is only logged; begin() then reports it as a SystemException.
            log.error ("", e);
            utStub = null;
        }

    }

    /**
     * transaction context must be deleted
     */
    public void finish () {
        TxIdHolder.setTxId (null);
        utStub = null;
    }

    /**
     * A fresh id for each begin(), a random 128-bit value as a decimal string of at most 39
     * digits, since 2^128 is about 3.4e38.
     */
    protected static synchronized String getTxId () {
        myCounter++;
        return new BigInteger (128, txIdRandom).toString ();
    }

    // the rest is the UserTransaction implementation, delegated to the stub
    public void begin ()
            throws NotSupportedException, SystemException {
        // Every begin() runs setup again, so it gets a new transaction id and a new stub lookup.
        setup ();

        if(utStub == null)
        	throw new SystemException(
					"JTA is not initialized correctly");
        
        // Marks the control call itself as one that must not resume the transaction.
        TxIdHolder.setDoNotResumeTx (Boolean.TRUE);
        utStub.begin ();
    }

    public void commit ()
            throws RollbackException,
                    HeuristicMixedException,
                    HeuristicRollbackException,
                    SecurityException,
                    IllegalStateException,
                    SystemException {
    	if(utStub == null)
    		throw new SystemException(
					"JTA is not initialized correctly, rollback() or commit() was already called or begin() wasn't called");
    	
        TxIdHolder.setDoNotResumeTx (Boolean.TRUE);
        try {
            utStub.commit ();
        } finally {
            // committed or not, the transaction is over
            finish ();
        }
    }

    public int getStatus ()
            throws SystemException {
    	if(utStub == null)
    		throw new SystemException(
			"JTA is not initialized correctly, rollback() or commit() was already called or begin() wasn't called");
        TxIdHolder.setDoNotResumeTx (Boolean.TRUE);
        return utStub.getStatus ();
    }


    public void rollback ()
            throws IllegalStateException, SecurityException,
            SystemException {

    	if(utStub == null)
    		throw new SystemException(
			"JTA is not initialized correctly, rollback() or commit() was already called or begin() wasn't called");    	
        TxIdHolder.setDoNotResumeTx (Boolean.TRUE);
        try {
            utStub.rollback ();
        } finally {
            finish ();
        }
    }

    public void setRollbackOnly () throws IllegalStateException,
            SystemException {
    	if(utStub == null)
    		throw new SystemException(
			"JTA is not initialized correctly, rollback() or commit() was already called or begin() wasn't called");    	
        TxIdHolder.setDoNotResumeTx (Boolean.TRUE);
        utStub.setRollbackOnly ();
    }

    public void setTransactionTimeout (int i)
            throws SystemException {
    	if(utStub == null)
    		throw new SystemException(
			"JTA is not initialized correctly, rollback() or commit() was already called or begin() wasn't called");    	
        TxIdHolder.setDoNotResumeTx (Boolean.TRUE);
        utStub.setTransactionTimeout (i);
    }

    public static String evalConnectorURI (String connectorURI) {
        if (connectorURI == null) {
            return null;
        }

        if (connectorURI.endsWith ("/internal/jndi/wsdl"))
            return connectorURI.substring (0, connectorURI.length () -
                    "/internal/jndi/wsdl".length ());
        if (connectorURI.endsWith ("/internal/jndi-dl/wsdl"))
            return connectorURI.substring (0, connectorURI.length () -
                    "/internal/jndi-dl/wsdl".length ());

        // service URIs without the trailing "wsdl"
        String modifiedJNDIServiceURI = "/internal/jndi/wsdl".substring (
                        0,
                        "/internal/jndi/wsdl".length () - 4
                );
        // Dropping 4 characters removes "wsdl" and keeps the slash: 22 - 4 = 18 gives
        // "/internal/jndi-dl/". The full forms are tested first because they do not end with these
        // shortened forms.
        String modifiedJNDIServiceURI_DL = "/internal/jndi-dl/wsdl".substring (
                        0,
                        "/internal/jndi-dl/wsdl".length () -
                        4
                );

        if (connectorURI.endsWith (modifiedJNDIServiceURI))
            return connectorURI.substring (0, connectorURI.length () -
                    modifiedJNDIServiceURI.length ());
        if (connectorURI.endsWith (modifiedJNDIServiceURI_DL))
            return connectorURI.substring (0, connectorURI.length () -
                    modifiedJNDIServiceURI_DL.length ());
        return connectorURI;

    }

    static Class userTransactionClass;

    static Class classForName (String className) {
        try {
            return Class.forName (className);
        }
        catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error so the inline lookup in setup needs no try
            // block.
            throw new NoClassDefFoundError (e.getMessage ());
        }
    }

}
