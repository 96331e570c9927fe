// Stand-in for the engine's attachment of a served call of the older type (org.garnetor.wasp.MessageAttachment): it
// hands on to an attachment of the current type, which keeps whether the service set data.
package com.garnetor.wasp.server.adaptor;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.SOAPMessage;

import org.garnetor.wasp.MessageAttachment;

public class ServerMessageAttachmentBC extends MessageAttachment {
    public final ServerMessageAttachment att;

    public ServerMessageAttachmentBC(SOAPMessage message, String id, String partName) {
        att = new ServerMessageAttachment(message, id, partName);
    }

    public InputStream getData() throws IOException {
        return att.getData();
    }

    public void setData(InputStream data) throws IOException {
        att.setData(data);
    }

    public String getContentType() throws IOException {
        return att.getContentType();
    }

    public String getContentId() throws IOException {
        return att.getContentId();
    }

    public String getContentLocation() throws IOException {
        return att.getContentLocation();
    }
}
