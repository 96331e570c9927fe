/*
 * Resolves attachments of a message fetched by GET, where a reference without "cid:" is the
 * decimal position of the part in the message rather than a Content-Location.
 * newMessageAttachmentImpl records each such handle under that reference. resolveAttachment counts
 * parts from zero to find the position. Content-ID and part-name handles fall back to the
 * inherited matching.
 */
package com.ixretia.wasp.client;

import com.garnetor.debug.Category;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

import org.garnetor.wasp.types.MessageAttachment;

/**
 * Alternative implementation of one of ClientAttachments class, used when
 * attachments are obtained using GET requets.
 */
public class GetClientAttachments extends ClientAttachments {

    private static final Category dbg =
        Category.getCategory("com.ixretia.wasp.client.GetClientAttachments");

    /**
     * Maps a position reference such as "2" to the handle created for it; filled only by
     * newMessageAttachmentImpl.
     */
    Map locationToMessageAttachment = new HashMap();


    public GetClientAttachments(SOAPMessage message) {
        super(message);
    }

    public MessageAttachment newMessageAttachmentImpl(String id) {
        MessageAttachment msgAtt =  super.newMessageAttachmentImpl(id);
        // location is just number, thus is not substituted for weak id too
        if (!id.startsWith("cid:")) { 
            locationToMessageAttachment.put(id, msgAtt);
        }
        return msgAtt;
    }

    protected
    void resolveAttachment(ClientMessageAttachment clientAtt) throws IOException {
        String id = clientAtt.getId();
        String location = clientAtt.getLocation();
        // An attachment created from a "cid:" id has no location; it is matched by its Content-ID.
        if (location == null) {
            super.resolveAttachment(clientAtt);
            return;
        }

        Iterator attachments = message.getAttachments(); 
        // Starts at -1 so the first part is position 0: location "2" selects the third part, and
        // "02" never matches because String.valueOf gives "2".
        int counter = -1;
        while (attachments.hasNext()) { 
            counter++;
            AttachmentPart attachment = (AttachmentPart) attachments.next(); 

            if (location.equals(String.valueOf(counter))) {
                String pid = attachment.getContentId();
                String ploc = attachment.getContentLocation();
                // The handle filled is the one registered under this position in the map. If none
                // was registered, an error is logged and the loop goes on; since no later position
                // can match, the loop ends in the IOException below.
                ClientMessageAttachment att = (ClientMessageAttachment) locationToMessageAttachment.get(String.valueOf(counter));
                if (att == null) {
                    dbg.error("Not referenced part with content location "+counter);
                    continue;
                }

                String contentType = attachment.getContentType();
                if (contentType == null) contentType = "application/octet-stream";
                att.setContentType(contentType);
                att.setContentId(pid);
                // When the part has no Content-Location, the position string is kept as the
                // location.
                att.setContentLocation(ploc != null ? ploc : location);

                InputStream is = null;
                try {
                    is = attachment.getDataHandler().getInputStream();
                    is = new ClosingStream(this, is, att);
                    att.setData(is);
                } catch (Exception e) {
                    throw new IOException("Exception while loading "+
                                          (id != null ? id : location) + 
                                          "attachment: " +e);
                }

                return;
            }
        }
        throw new IOException("Attachment Part  "+(id != null ? id : location)+" has not been found");
    }


}
