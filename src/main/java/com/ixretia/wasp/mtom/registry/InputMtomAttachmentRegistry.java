package com.ixretia.wasp.mtom.registry;

import java.util.Iterator;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.garnetor.wasp.types.MtomMessageAttachment;

/**
 * The attachments of a received message, found by their Content-ID.
 */
public class InputMtomAttachmentRegistry implements MtomAttachmentRegistry {
    private final SOAPMessage message;

    public InputMtomAttachmentRegistry(SOAPMessage message) {
        this.message = message;
    }

    /** The attachment whose Content-ID ("<id>" or "id") is the href without its "cid:"; null if none. */
    public MtomMessageAttachment getAttachment(String href) {
        String id = href != null && href.startsWith("cid:") ? href.substring(4) : href;
        for (Iterator i = message.getAttachments(); i.hasNext();) {
            AttachmentPart part = (AttachmentPart) i.next();
            String contentId = part.getContentId();
            if (contentId != null && (contentId.equals(id) || contentId.equals("<" + id + ">"))) {
                try {
                    return new MtomMessageAttachment(part.getRawContent(), part.getContentType());
                } catch (SOAPException e) {
                    throw new IllegalStateException(e.toString(), e);
                }
            }
        }
        return null;
    }
}
