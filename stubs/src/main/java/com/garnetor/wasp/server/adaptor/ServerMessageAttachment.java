// Stand-in for the engine's attachment of a served call: the content of the request's MIME attachment of the
// Content-ID (or of the part name), which a service may replace to send it back with the response.
package com.garnetor.wasp.server.adaptor;

import com.ixretia.wasp.util.AttachmentIdHelper;

import java.io.IOException;
import java.util.Iterator;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.garnetor.wasp.types.MessageAttachment;

public class ServerMessageAttachment extends MessageAttachment {
    /** False until the service sets data: an attachment the service left alone goes back empty. */
    public boolean useForOutput;

    public ServerMessageAttachment(SOAPMessage message, String id, String partName) {
        read(this, message, id, partName);
    }

    public void setData(java.io.InputStream data) throws IOException {
        super.setData(data);
        useForOutput = true;
    }

    /** Gives the attachment the content of the message's part of the Content-ID or of the part name, if any. */
    static void read(MessageAttachment attachment, SOAPMessage message, String id, String partName) {
        if (message == null) return;
        for (Iterator i = message.getAttachments(); i.hasNext();) {
            AttachmentPart part = (AttachmentPart) i.next();
            String contentId = part.getContentId();
            boolean match = id != null ? contentId != null && contentId.replaceAll("^<|>$", "").equals(id.replaceFirst("^cid:", ""))
                    : contentId != null && partName != null && partName.equals(AttachmentIdHelper.extractPartName(contentId));
            if (!match) continue;
            try {
                attachment.setContentType(part.getContentType());
                attachment.setContentId(contentId);
                attachment.setContentLocation(part.getContentLocation());
                if (attachment instanceof ServerMessageAttachment) ((ServerMessageAttachment) attachment).setRawData(part.getRawContent());
                else attachment.setData(part.getRawContent());
            } catch (IOException | SOAPException e) {
                throw new IllegalStateException("Cannot read the attachment " + contentId, e);
            }
            return;
        }
    }

    private void setRawData(java.io.InputStream data) throws IOException {
        super.setData(data);
    }
}
