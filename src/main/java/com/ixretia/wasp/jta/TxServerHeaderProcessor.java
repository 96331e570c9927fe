package com.ixretia.wasp.jta;

import com.garnetor.debug.Category;

import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.garnetor.webservice.CallContext;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.header.HeaderProcessingException;
import org.garnetor.xmlrpc.header.HeaderProcessor;

/**
 * Implementation of SOAP header processor for processing the transaction context<br>
 *
 * Transaction context is sent over network as a simple String in the
 * SOAP header<br>
 *
 * This class works on server side only. Client side uses its parent.
 */
public class TxServerHeaderProcessor
        extends TxClientHeaderProcessor
        implements HeaderProcessor {

    /**
     * Only the server side is set up here; isEncoded is inherited from the client-side parent.
     */
    public TxServerHeaderProcessor (boolean isEncoded) {
        this.isEncoded = isEncoded;
    }

    private static final Category log = Category.getCategory(
     "com.ixretia.wasp.jta.TxServerHeaderProcessor");

    protected String getTxId() {
        return (String) CallContext.getInstance().get("_tx_id");
    }

    protected Boolean getDoNotResumeTx() {
        CallContext callCtx = CallContext.getInstance();
        return (Boolean) callCtx.get("NoTxResume");
    }

    public void processInput(Message message)
            throws HeaderProcessingException {

        // The parent's input handling runs before the transaction id is read from the call context
        // below.
        super.processInput(message);

        /**
         * get the tx id - if none, return ...
         */
        String txId = getTxId();
        // No id in the call context means the request carries no transaction context and nothing
        // is resumed.
        if (txId == null)
            return;

        Boolean doNotResumeTx = getDoNotResumeTx();
        // Calls flagged NoTxResume are processed with no resume or suspend of the transaction.
        if (doNotResumeTx)
            return; // don't resume transaction

        /**
         * have transaction, now resume it
         */

        Transaction t = TransactionRepository.getInstance().getTransaction(txId);
        // The id must still be in the repository. processOutput removes it before suspending, so a
        // failed suspend leaves the id with no entry and the next call is rejected here.
        if (t == null) {
            throw new HeaderProcessingException(
                    "txId is set but associated transaction is null");
        }
        TransactionManager tm = TxManagerWrapper.getTxManager();
        if (tm == null)
            throw new HeaderProcessingException(
              "Transaction manager cannot be isntantiated");

        try {
            tm.resume(t);
        }
        catch (Exception e) {
            // The cause is logged in full; only its toString text travels in the exception.
            log.error("", e);
            throw new HeaderProcessingException(e.toString());
        }
    }

    public void processOutput(Message message)
            throws HeaderProcessingException {

        /**
         * get the tx id - if none, return ...
         */
        String txId = getTxId();
        if (txId == null)
            return;

        Boolean doNotResumeTx = getDoNotResumeTx();
        if (doNotResumeTx)
            return; // don't resume transaction

        TransactionManager tm = TxManagerWrapper.getTxManager();
        // Unlike processInput, a missing manager here is not an error; the transaction is left
        // attached.
        if (tm == null)
            return;

        /**
         * we have transaction, suspend it and store it for the next call
         */

        TransactionRepository.getInstance().removeTransaction(txId);

        Transaction t = null;

        try {
            // By JTA, suspend returns null when the thread has no transaction. The null is stored,
            // and the next input with this id then fails.
            t = tm.suspend();
        }
        catch (SystemException e) {
            log.error("", e);
            throw new HeaderProcessingException(e.toString());
        }

        TransactionRepository.getInstance().putTransaction(txId, t);
    }


    public void processInputFault(Message message)
            throws HeaderProcessingException {
        // Both fault directions are rejected, so any fault reaching this processor ends in an
        // exception.
        throw new HeaderProcessingException(
                "Input Fault is not supported by txHeaderProcessor");
    }

    public void processOutputFault(Message message)
            throws HeaderProcessingException {
        throw new HeaderProcessingException(
                "Input Fault is not supported by txHeaderProcessor");
    }
}
