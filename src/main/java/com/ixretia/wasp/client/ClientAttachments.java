/*
 * Builds lazily resolved attachment handles for a SOAP message received by a client, and releases
 * that message once the handles' data streams are closed. The two factory methods pick a
 * ClientMessageAttachment subclass by the form of the reference. On first access a handle calls
 * resolveAttachment, which finds its AttachmentPart, copies the headers and wraps the data in a
 * ClosingStream. Each ClosingStream raises openStreams when created and lowers it on its first
 * close; at zero the message is released, unless the call context asks for ALL_ATTACHMENTS_USED
 * and some created handle has not yet closed a stream. The counter, the pending set and the
 * message reference are guarded by this object's monitor.
 */
package com.ixretia.wasp.client;

import com.garnetor.debug.Category;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

import org.garnetor.wasp.types.MessageAttachment;
import org.ixretia.wasp.attachments.AttachmentsReleaseMethod;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;

/*
 * Subclasses of this class deliver the attachments to the message.
 * The subclasses form a Strategy pattern.
 * Instance of these classes is passed to ClientMessageAttachment when this
 * object is created. 
 */

public class ClientAttachments {

    private static final Category dbg = 
        Category.getCategory("com.ixretia.wasp.client.ClientAttachments");

    /**
     * Set to null by releaseTheMessage; from then on resolveAttachment throws
     * IllegalStateException.
     */
    protected WaspSOAPMessage message;

    /**
     * True only when the call context's release method is ALL_ATTACHMENTS_USED; read once in the
     * constructor and not changed afterwards.
     */
    private boolean waitForAllAttachments;

    /**
     * Handles created but not yet closed; allocated only when waitForAllAttachments is true, so
     * every access is guarded by that flag.
     */
    private Set attachmentsToBeClosed;

    public ClientAttachments(SOAPMessage message) {
        // The cast below throws ClassCastException for any SOAPMessage that is not a
        // WaspSOAPMessage.
        if (message == null) 
            throw new NullPointerException("Paramater 'message' is null");
        this.message = (WaspSOAPMessage) message;
        // Must run before the test below, because it sets the flag that decides whether the set is
        // allocated.
        getReleaseMethodFromContext();

        if (waitForAllAttachments) {
            // don't allocate it if it is not needed
            attachmentsToBeClosed = new HashSet();
        }
    }

    private void getReleaseMethodFromContext() {
        waitForAllAttachments = false;

        // A missing call context, context data or entry leaves the flag false, so by default the
        // message is released as soon as open streams drop to zero.
        CallContext callContext = Current.getCallContext();
        if (callContext != null) {
            Map contextData = callContext.getContextData();
            if (contextData != null) {
                AttachmentsReleaseMethod relMethod = (AttachmentsReleaseMethod) 
                        contextData.get("wasp.attachments.release.method");
                waitForAllAttachments = relMethod == AttachmentsReleaseMethod.ALL_ATTACHMENTS_USED;
            }
        }
    }

    public MessageAttachment newMessageAttachmentImpl(String id) {

        ClientMessageAttachment clientMessageAttachment;
        // A "cid:" reference such as "cid:part1" yields an Id handle for "part1"; any other
        // string, such as "att.bin", is kept as a Content-Location.
        if (id.startsWith(CID_PREFIX)) {
            String strippedId = id.substring(CID_PREFIX_LENGTH);
            clientMessageAttachment = new ClientMessageAttachment.IdClientMessageAttachment(this, strippedId);
        } else {
            clientMessageAttachment = new ClientMessageAttachment.LocationClientMessageAttachment(this, id);
        }

        addAttachmentToBeClosed(clientMessageAttachment);
        return clientMessageAttachment;
    }

    /**
     * Creates a handle for a part not referenced from the body; it is matched later through the
     * part name carried in the part's Content-ID.
     */
    public MessageAttachment newUnreferencedMessageAttachmentImpl(String partName) {
        ClientMessageAttachment clientMessageAttachment = new ClientMessageAttachment.PartNameClientMessageAttachment(this, partName);

        addAttachmentToBeClosed(clientMessageAttachment);
        return clientMessageAttachment;
    }

    // Makes the SOAPMessage allocated resources to be eligible for gc 
    public synchronized void releaseTheMessage() {
        // Calls release on the message before dropping the reference, so later resolveAttachment
        // calls on any handle fail.
        message.release();
        message = null;
    }

    protected synchronized void resolveAttachment(ClientMessageAttachment attToResolve) throws IOException {
        checkMessageNotReleased();
        
        Iterator attachments = message.getAttachments(); 
        while (attachments.hasNext()) {
            AttachmentPart attachmentPart = (AttachmentPart) attachments.next();
            // Takes the first part, in message order, that the handle's matches accepts; the
            // Content-ID stored on the handle has its "cid:" prefix removed.
            if (attToResolve.matches(attachmentPart)) { 
                setAttachmentFromPart(attachmentPart, attToResolve, removeCidPrefix(attachmentPart.getContentId()), attachmentPart.getContentLocation());
                return;
            }
        }
        // Reaching the end without a match reaches the caller of the handle's getter as this
        // IOException.
        throw new IOException("Attachment Part for "+attToResolve+" was not found");

    }

    private synchronized void checkMessageNotReleased() {
        if (message == null)
            throw new IllegalStateException(
                "Message attachments have been already released; " +
                "see the documentation for details about attachments release methods.");
    }

    private
    void setAttachmentFromPart(AttachmentPart attachmentPart,
                               ClientMessageAttachment att,
                               String pid,
                               String ploc) throws IOException
    {
        String contentType = attachmentPart.getContentType();
        // A part without a Content-Type is labelled application/octet-stream.
        if (contentType == null) contentType = "application/octet-stream";
        att.setContentType(contentType);
        att.setContentId(pid);
        att.setContentLocation(ploc);

        InputStream is = null;
        try {
            is = attachmentPart.getDataHandler().getInputStream();
            is = new ClosingStream(this, is, att);
            // Wrapping in ClosingStream counts the stream as open, so the message stays alive
            // until it is closed. Any failure, including one from getDataHandler, is rethrown as
            // IOException naming the id, or the location when the id is null.
            att.setData(is);
        } catch (Exception e) {
            throw new IOException("Exception while loading "+
                                  (pid != null ? pid : ploc) + 
                                  "attachment: " +e);
        } 
    }

    /**
     * Number of ClosingStreams created and not yet closed.
     */
    private int openStreams = 0;
    

    private synchronized void newStream() {
        openStreams++;
    }

    private synchronized void streamClosed(ClientMessageAttachment clientAtt) {
        openStreams--;
        removeAttachmentToBeClosed(clientAtt);
        if (openStreams == 0 ) {
            // With the default method, the first time all opened streams are closed releases the
            // message, even if other handles were never read; with ALL_ATTACHMENTS_USED every
            // created handle must also have closed a stream.
            if (!waitForAllAttachments || attachmentsToBeClosed.isEmpty())
                releaseTheMessage();
        }
    }

    /**
     * Does nothing unless waitForAllAttachments is set, because the set exists only then.
     */
    private void addAttachmentToBeClosed(ClientMessageAttachment clientAtt) {
        if (waitForAllAttachments) {
            synchronized (this) {
                attachmentsToBeClosed.add(clientAtt);
            }
        }
    }

    private void removeAttachmentToBeClosed(ClientMessageAttachment att) {
        if (waitForAllAttachments) {
            synchronized (this) {
                attachmentsToBeClosed.remove(att);
            }
        }
    }
    
    /*************************************************/
    /*** Inner class managing streams used in mimes ***/
    /*************************************************/

    protected static class ClosingStream extends FilterInputStream {
        ClientMessageAttachment clientAtt;
        private final ClientAttachments clientAttachments;
        private boolean closed = false;

        public ClosingStream(ClientAttachments clientAttachments, InputStream in, ClientMessageAttachment att) {
            super(in);
            this.clientAttachments = clientAttachments;
            clientAtt = att;
            // Constructing the wrapper registers it as open right away.
            clientAttachments.newStream();
        }

        public synchronized void close() throws IOException {
            // Only the first close is counted, so repeated close calls lower openStreams once per
            // stream.
            if (closed)
                return;
            closed = true;
            clientAttachments.streamClosed(clientAtt);
        }

    }

    // CID = content id
    private static final String CID_PREFIX = "cid:";
    private static final int CID_PREFIX_LENGTH = CID_PREFIX.length();

    /**
     * Strips one leading "cid:": "cid:abc" becomes "abc", while "abc" and null are returned
     * unchanged.
     */
    public static String removeCidPrefix(String pid) {
        if (pid != null && pid.startsWith(CID_PREFIX)) {
            pid = pid.substring(CID_PREFIX_LENGTH);
        }
        return pid;
    }

    protected void finalize() throws Throwable {
        try {
            if (message != null) {
                // Reached only if the message was never released. The warning lists the handles
                // still pending under ALL_ATTACHMENTS_USED, and then the message is released here.
                dbg.warn(toString()+" contains attachments, that were not closed; this state prevents correct resource deallocation; see the documentation for more details."+" Unreleased: "+ (waitForAllAttachments ? attachmentsToBeClosed.toString() : "method is NO_OPEN_ATTACHMENT_STREAM and no attachment was released"));
                releaseTheMessage();
            }
        } finally {
            super.finalize();
        }
    }
}
