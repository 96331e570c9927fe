/*
 * Reads and writes the transaction SOAP header, which carries a transaction id and a NoTxResume
 * flag. On input, a tokenizer pulls both values out of the header. When the processing type is 1
 * they go to the thread-local TxIdHolder; otherwise they go to the CallContext. On output, the
 * thread's txId, if there is one, is written as a mustUnderstand header with id and NoTxResume
 * child elements. Fault processing is refused in both directions.
 */
package com.ixretia.wasp.jta;

import com.garnetor.debug.Category;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.garnetor.webservice.CallContext;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.XMLWriterReader;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.MultipleHeadersException;
import org.garnetor.xmlrpc.header.HeaderHelper;
import org.garnetor.xmlrpc.header.HeaderProcessingException;
import org.garnetor.xmlrpc.header.HeaderProcessor;
import org.ixretia.wasp.webservice.Current;

public class TxClientHeaderProcessor implements HeaderProcessor {

    private static final Category log = Category.getCategory("com.ixretia.wasp.jta.TxClientHeaderProcessor");

    /**
     * When true, the child elements are written with no namespace; when false, they use the header
     * namespace. It keeps its default of false unless it is changed from outside this class.
     */
    protected boolean isEncoded = false;

    public void processInput(Message message) throws HeaderProcessingException {
        Tokenizer header = null;
        try {
            header = message.getHeader(new QName(TxConstants.TX_HEADER_NAMESPACE, TxConstants.TX_HEADER_ELEMENT_NAME));
        } catch (MultipleHeadersException e) {
            // Several transaction headers are handled like none: the message goes on without any
            // transaction data.
            header = null;
        }

        if (header == null) {
            return;
        }

        String txId = null;
        String doNotResumeTx = null;
        
        // The next() counts assume a fixed layout: an id element with text content, then a
        // NoTxResume element with text content. Any other layout reads the wrong content.
        try {
            //move to the content of the id element
            header.next();
            header.next();
            txId = header.readContent();
            header.next();
            
            //move to the content of the NoTxResume element
            header.next();
            header.next();
            header.next();
            
            doNotResumeTx = header.readContent();
        } catch (TokenizerException e) {
            log.error("", e);
            throw new HeaderProcessingException("TokenizerException occured when processing the incoming header");
        } catch (IOException e) {
            log.error("", e);
            throw new HeaderProcessingException("IOException occured when processing the incoming header");
        }

        // A missing id is an error, while a missing NoTxResume value simply counts as false below.
        if (txId == null) {
            throw new HeaderProcessingException("txId is null");
        }

        int type = Current.getProcessingType();

        if (type == 1) {
            //we are on the client side, put txId into Thread Local Storage
            TxIdHolder.setTxId(txId);

            // Only the exact string "yes" sets the flag; "no", "YES" or null all give false.
            TxIdHolder.setDoNotResumeTx( new Boolean( (doNotResumeTx != null) && (doNotResumeTx.equals("yes")) ) );            
            
        } else {
            //we are on the server side, so put txId directly into CallContext
            //get instance of CallContext
            CallContext callCtx = CallContext.getInstance();
            callCtx.put(TxConstants.TX_ID_NAME, txId);
            // The txId key is read back by JTAServiceImpl.getTxId for every begin, commit,
            // rollback and status call.
            callCtx.put(TxConstants.TX_DONT_RESUME_TRANSACTION, new Boolean( (doNotResumeTx != null) && (doNotResumeTx.equals("yes")) ));
        }
    }

    public void processOutput(Message message) throws HeaderProcessingException {
        String txId = TxIdHolder.getTxId();
        // TxIdHolder returns TRUE when the flag was never set, so the first outgoing call on such
        // a thread sends yes.
        boolean doNotResumeTx = TxIdHolder.getDoNotResumeTx().booleanValue();
        //reset doNotResumeTx, so we don't pass it eternally
        TxIdHolder.setDoNotResumeTx(Boolean.FALSE);

        // The flag is reset above even when no header is written. A later call on this thread
        // therefore sends no, unless input processing sets the flag again.
        if (txId == null) {
            return;
        }

        HeaderHelper headerHelper = HeaderHelper.getInstance();
        XMLWriterReader writerReader = headerHelper.createWriterTokenizer();
                
        message.getNamespace("soap-env", 1);
        writerReader.enter(TxConstants.TX_HEADER_NAMESPACE, TxConstants.TX_HEADER_ELEMENT_NAME);
        //set up mustUnderstand header
        QName mustUnderstand = message.getAttrQNameMustUnderstand();
        // A mustUnderstand value of 1 tells the receiving SOAP node that it must process this
        // header or fault.
        writerReader.writeAttribute(mustUnderstand.getNamespaceURI(), mustUnderstand.getLocalPart(), "1");

        //id = <txId>
        if (isEncoded)
            writerReader.enter(null, "id");
        else
            writerReader.enter(TxConstants.TX_HEADER_NAMESPACE, "id"); //doc-lit
        try {
            writerReader.writeContent(txId);
            writerReader.leave();

            //NoTxResume = yes/no
            if (isEncoded)
                writerReader.enter(null, TxConstants.TX_DONT_RESUME_TRANSACTION);
            else
                writerReader.enter(TxConstants.TX_HEADER_NAMESPACE, TxConstants.TX_DONT_RESUME_TRANSACTION);
            
            // The flag is always written as exactly "yes" or "no", matching what processInput
            // checks for.
            writerReader.writeContent(doNotResumeTx ? "yes" : "no");
            writerReader.leave();
            
            // This second leave closes the outer TxId element opened before the id child.
            writerReader.leave();
            writerReader.next();
            message.addHeader(writerReader);
        } catch (IOException e) {
            log.error("", e);
            throw new HeaderProcessingException("IOException occured during header processing");
        } catch (TokenizerException e) {
            log.error("", e);
            throw new HeaderProcessingException("TokenizerException occured during header processing");
        } catch (MessageProcessingException e) {
            log.error("", e);
            throw new HeaderProcessingException("MessageProcessingException occured during header processing");
        }

    }

    /**
     * Faults are not handled, so any fault routed to this processor ends header processing with an
     * exception.
     */
    public void processInputFault(Message msg)
            throws HeaderProcessingException {
        throw new HeaderProcessingException("Input Fault is not supported by txHeaderProcessor");
    }

    public void processOutputFault(Message msg)
            throws HeaderProcessingException {
        throw new HeaderProcessingException("Output Fault is not supported by txHeaderProcessor");
    }

}
