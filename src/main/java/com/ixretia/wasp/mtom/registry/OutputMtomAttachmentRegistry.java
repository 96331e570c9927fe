package com.ixretia.wasp.mtom.registry;

import java.util.ArrayList;
import java.util.List;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.types.MtomMessageAttachment;

/**
 * The MTOM attachments of a message being written: each gets a content id when its xop:Include is
 * written, and all become attachment parts of the message at the end.
 */
public class OutputMtomAttachmentRegistry {
    private final List ids = new ArrayList();
    private final List attachments = new ArrayList();

    /** Registers the attachment and returns its content id (without "cid:"). */
    public String add(MtomMessageAttachment attachment) {
        String id = "part" + (ids.size() + 1) + "." + System.identityHashCode(this) + "@wasp";
        ids.add(id);
        attachments.add(attachment);
        return id;
    }

    /** Starts the attachments of a message written with the serialization context: none registered yet. */
    public void init(SerializationContext context) {
        ids.clear();
        attachments.clear();
    }

    /** Ends the serialization context's use of the registry; the registered attachments stay for addTo. */
    public void releaseAttachmentContext() {
    }

    public boolean isEmpty() {
        return ids.isEmpty();
    }

    /** Adds the registered attachments to the message as parts with their content ids. */
    public void addTo(SOAPMessage message) {
        for (int i = 0; i < ids.size(); i++) {
            MtomMessageAttachment attachment = (MtomMessageAttachment) attachments.get(i);
            AttachmentPart part = message.createAttachmentPart();
            try {
                part.setRawContent(attachment.getInputStream(), attachment.getContentType());
            } catch (javax.xml.soap.SOAPException e) {
                throw new IllegalStateException(e.toString(), e);
            }
            part.setContentId("<" + ids.get(i) + ">");
            message.addAttachmentPart(part);
        }
    }
}
