// Stand-in for the engine's message attachment type: binary content carried with a SOAP message, with its content
// type, Content-ID and Content-Location (inline base64 in a request; a MIME attachment of a reply, see SOAPMapping).
package org.garnetor.wasp.types;

import java.io.IOException;
import java.io.InputStream;

public class MessageAttachment {
    private InputStream data;
    private String contentType;
    private String contentId;
    protected String contentLocation;

    public InputStream getData() throws IOException {
        return data;
    }

    public void setData(InputStream data) throws IOException {
        this.data = data;
    }

    public String getContentType() throws IOException {
        return contentType;
    }

    public void setContentType(String contentType) throws IOException {
        this.contentType = contentType;
    }

    public String getContentId() throws IOException {
        return contentId;
    }

    /** The Content-ID; with create, one is made for an attachment that has none. */
    public String getContentId(boolean create) throws IOException {
        if (contentId == null && create) contentId = com.ixretia.wasp.util.AttachmentIdHelper.createContentId("attachment");
        return contentId;
    }

    public void setContentId(String contentId) throws IOException {
        this.contentId = contentId;
    }

    public String getContentLocation() throws IOException {
        return contentLocation;
    }

    public void setContentLocation(String contentLocation) throws IOException {
        this.contentLocation = contentLocation;
    }

    /** Takes the content, content type, Content-ID and Content-Location of the other attachment. */
    public void setAttachment(MessageAttachment attachment) {
        data = attachment.data;
        contentType = attachment.contentType;
        contentId = attachment.contentId;
        contentLocation = attachment.contentLocation;
    }
}
