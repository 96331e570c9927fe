/*
 * Gives callers one object that acts as the wrapped SOAP message in every call. It also owns the
 * transport input and output that message was read from or written to. Every accessor and mutator
 * forwards unchanged, so state lives only in the wrapped message. The one added behaviour is the
 * teardown in release(): nested try/finally blocks make each close step run even when an earlier
 * one fails.
 */
package com.ixretia.wasp.soap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.activation.DataHandler;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPPart;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.util.RuntimeWrappedException;
import org.ixretia.wasp.soap.WaspSOAPMessage;

/**
 * Wraps a message so that release() also closes the transport input and output it came from.
 * Everything else is delegated.
 */
public class WaspSOAPMessageClosingWrapper extends WaspSOAPMessage {

    /**
     * Target of every delegate call and of clone(). It is dereferenced without a check, so it must
     * be non-null.
     */
    private WaspSOAPMessage wrapped;
    /**
     * May be null; release() then skips closing it.
     */
    private InputMessage input;
    private OutputMessage output;

	public WaspSOAPMessageClosingWrapper(WaspSOAPMessage wrapped, InputMessage input, OutputMessage output) {
		this.wrapped = wrapped;
		this.input = input;
		this.output = output;
	}

	/**
	 * Closes input, then output, then releases the wrapped message. Either stream may be null. An
	 * IOException from input.close() is rethrown wrapped, after output is closed and the wrapped
	 * message is released.
	 */
	public void release() {
		// The outer finally makes the output close and the wrapped release run even when closing
		// the input throws.
		try {
		if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                throw new RuntimeWrappedException(e);
            }
        }
		} finally {
		// If output.close() throws here, that exception replaces one already thrown from the input
		// close. The caller sees only the later failure.
		try {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                throw new RuntimeWrappedException(e);
            }
        }
		} finally {
		// Runs on every path through release(), after both transport streams have been handled. An
		// exception from it replaces any earlier one.
		wrapped.release();
		}
		}
	}


	//--- delegate only ----------------------------------

	public String getXMLProtocol() {
		return wrapped.getXMLProtocol();
	}
	public MessageFactory getMessageFactory() {
		return wrapped.getMessageFactory();
	}
	public String getContentDescription() {
		return wrapped.getContentDescription();
	}
	public void setContentDescription(String description) {
        wrapped.setContentDescription(description);
    }
    /**
     * The part returned belongs to the wrapped message, so edits made through it change that
     * message directly.
     */
    public SOAPPart getSOAPPart() {
        return wrapped.getSOAPPart();
    }
    public void removeAllAttachments() {
        wrapped.removeAllAttachments();
    }
    public int countAttachments() {
        return wrapped.countAttachments();
    }
    public Iterator getAttachments() {
        return wrapped.getAttachments();
    }
    public Iterator getAttachments(MimeHeaders headers) {
        return wrapped.getAttachments(headers);
    }
    public void addAttachmentPart(AttachmentPart AttachmentPart) {
        wrapped.addAttachmentPart(AttachmentPart);
    }
    public AttachmentPart createAttachmentPart() {
        return wrapped.createAttachmentPart();
    }
    public AttachmentPart createAttachmentPart(DataHandler dataHandler) {
        return wrapped.createAttachmentPart(dataHandler);
    }
    public MimeHeaders getMimeHeaders() {
        return wrapped.getMimeHeaders();
    }
    public AttachmentPart createAttachmentPart(Object content, String contentType) {
        return wrapped.createAttachmentPart(content, contentType);
    }
    public void saveChanges() throws SOAPException {
        wrapped.saveChanges();
    }
    public boolean saveRequired() {
        return wrapped.saveRequired();
    }
    /**
     * Writes the wrapped message's content. The transport output held here is not used for
     * writing, only closed in release().
     */
    public void writeTo(OutputStream out) throws SOAPException, IOException {
        wrapped.writeTo(out);
    }

    public String getSOAPAction() {
        return wrapped.getSOAPAction();
    }

    public void setSOAPAction(String soapAction) {
        wrapped.setSOAPAction(soapAction);
    }

    public String getAttachmentType() {
        return wrapped.getAttachmentType();
    }
    
    public void setAttachmentType(String attachmentType) {
        wrapped.setAttachmentType(attachmentType);
    }

    /**
     * Returns the wrapped message's clone, not a wrapper, so the clone does not close the
     * transport streams on release.
     */
    public Object clone() {
        return wrapped.clone();
    }
}
