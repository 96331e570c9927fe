// Stand-in for the engine's part of an incoming message: the whole body of a single-part message (its headers the
// transport's), or the current MIME part of a multipart one (InputMessage.getCurrentPart). The content is kept, so
// each getInputStream reads it from the start; the listener is told when a content stream opens and closes.
package com.ixretia.wasp.soap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.sun.xml.messaging.saaj.packaging.mime.Header;
import com.sun.xml.messaging.saaj.packaging.mime.internet.MimeBodyPart;

import org.garnetor.transport.InputMessage;
import org.ixretia.wasp.soap.MessagePart;

class MessagePartImpl implements MessagePart {
    private final Map headers = new LinkedHashMap();
    private byte[] content;
    private String contentType;
    private StreamCloseListener listener;
    private boolean xmlPart;
    private boolean onlyXmlPart;

    /** Reads the part the input message stands on: its whole body when this is its only (XML) part. */
    void initInput(InputMessage message, StreamCloseListener listener) throws IOException {
        this.listener = listener;
        headers.clear();
        if (onlyXmlPart) {
            for (Iterator i = message.getHeaderNames().iterator(); i.hasNext();) {
                String name = (String) i.next();
                headers.put(name, message.getStringHeader(name));
            }
            contentType = message.getContentType();
            content = message.readAllBytes();
            return;
        }
        MimeBodyPart part = message.getCurrentPart();
        if (part == null) throw new IOException("The multipart message has no part here");
        for (Iterator i = part.getAllHeaders().iterator(); i.hasNext();) {
            Header h = (Header) i.next();
            headers.put(h.getName(), h.getValue());
        }
        contentType = part.getContentType();
        content = part.getInputStream().readAllBytes();
    }

    void setXmlPart(boolean xmlPart) {
        this.xmlPart = xmlPart;
    }

    void setOnlyXmlPart(boolean onlyXmlPart) {
        this.onlyXmlPart = onlyXmlPart;
    }

    /** The content of a part is read whole at initInput; there is no cache to fill later. */
    void setNoFillCache() {
    }

    void fillIn() {
    }

    public String getContentType() {
        return contentType;
    }

    public String getMimeHeader(String name) {
        for (Iterator i = headers.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (((String) e.getKey()).equalsIgnoreCase(name)) return (String) e.getValue();
        }
        return null;
    }

    public Set getHeaderNames() {
        return headers.keySet();
    }

    public InputStream getInputStream() {
        final String id = getMimeHeader("Content-ID");
        final String location = getMimeHeader("Content-Location");
        final StreamCloseListener told = listener;
        if (told != null) told.newStream(id, location);
        return new ByteArrayInputStream(content == null ? new byte[0] : content) {
            private boolean closed;

            public void close() throws IOException {
                if (!closed && told != null) told.streamClosed(id, location);
                closed = true;
            }
        };
    }

    /** Frees the part and hands it back to the pool. */
    void release() {
        headers.clear();
        content = null;
        contentType = null;
        listener = null;
        xmlPart = false;
        onlyXmlPart = false;
        MessagePartPool.releaseMessagePart(this);
    }
}
