// Stand-in for the server core's input message: the body stream of a request (or response) with its headers; a
// multipart body is split into its MIME parts (saaj-impl's MimeMultipart) for nextPart and getCurrentPart.
package org.garnetor.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import javax.activation.DataSource;

import com.sun.xml.messaging.saaj.packaging.mime.MessagingException;
import com.sun.xml.messaging.saaj.packaging.mime.internet.ContentType;
import com.sun.xml.messaging.saaj.packaging.mime.internet.MimeBodyPart;
import com.sun.xml.messaging.saaj.packaging.mime.internet.MimeMultipart;

public abstract class InputMessage extends InputStream {
    private MimeMultipart parts;
    private int part = -1;

    /** The HTTP status of a response; 0 for a request. */
    public abstract int getStatusCode() throws IOException;

    public abstract Set getHeaderNames() throws IOException;

    public abstract String getContentType() throws IOException;

    /** The header value, or null. */
    public abstract String getStringHeader(String name) throws IOException;

    /** The header as a number, -1 when it is absent. */
    public abstract int getIntHeader(String name) throws IOException;

    /** The header as a date in milliseconds, -1 when it is absent. */
    public abstract long getDateHeader(String name) throws IOException;

    /** The multipart type of the content type ("multipart/related"), or null for a single-part message. */
    public String getMultipartType() throws IOException {
        String type = getContentType();
        return type != null && type.toLowerCase().startsWith("multipart/") ? type.split(";")[0].trim() : null;
    }

    /**
     * Moves to the next part of a multipart message (the first call to the first part), false after the last one; a
     * single-part message has no next part.
     */
    public boolean nextPart() throws IOException {
        if (getMultipartType() == null) return false;
        try {
            if (parts == null) {
                final byte[] body = readAllBytes();
                final String type = getContentType();
                parts = new MimeMultipart(new DataSource() {
                    public InputStream getInputStream() { return new java.io.ByteArrayInputStream(body); }
                    public OutputStream getOutputStream() throws IOException { throw new IOException("read only"); }
                    public String getContentType() { return type; }
                    public String getName() { return "body"; }
                }, new ContentType(type));
            }
            if (part < parts.getCount()) part++;
            return part < parts.getCount();
        } catch (MessagingException e) {
            throw new IOException("Cannot read the parts of the message: " + e.getMessage(), e);
        }
    }

    /** The part that nextPart moved to: its headers and content; null before the first or after the last. */
    public MimeBodyPart getCurrentPart() throws IOException {
        try {
            return parts == null || part < 0 || part >= parts.getCount() ? null : parts.getBodyPart(part);
        } catch (MessagingException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
