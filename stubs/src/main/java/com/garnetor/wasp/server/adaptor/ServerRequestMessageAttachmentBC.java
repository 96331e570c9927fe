// Stand-in for the engine's attachment of a served call of the older type (org.garnetor.wasp) that travels only with the
// request: the content of the request's MIME attachment of the Content-ID (or of the part name).
package com.garnetor.wasp.server.adaptor;

import javax.xml.soap.SOAPMessage;

import org.garnetor.wasp.RequestMessageAttachment;

public class ServerRequestMessageAttachmentBC extends RequestMessageAttachment {
    public ServerRequestMessageAttachmentBC(SOAPMessage message, String id, String partName) {
        ServerMessageAttachment.read(this, message, id, partName);
    }
}
