// Stand-in for the server core's input message wrapper: hands every call on to the wrapped message; reads come
// from the stream set by setWrappedStream when there is one. initStream() runs once, before the first read.
package org.garnetor.transport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

public class InputMessageWrapper extends InputMessage {
    protected InputMessage message;
    private InputStream stream;
    private boolean initialized;

    public InputMessageWrapper(InputMessage message) {
        this.message = message;
    }

    /** Prepares the stream before the first read; subclasses replace it with setWrappedStream. */
    protected void initStream() throws IOException {
    }

    protected void setWrappedStream(InputStream stream) {
        this.stream = stream;
    }

    private InputStream in() throws IOException {
        if (!initialized) {
            initialized = true;
            initStream();
        }
        return stream != null ? stream : message;
    }

    public int read() throws IOException { return in().read(); }

    public int read(byte[] b) throws IOException { return in().read(b, 0, b.length); }

    public int read(byte[] b, int off, int len) throws IOException { return in().read(b, off, len); }

    public int available() throws IOException { return in().available(); }

    public void close() throws IOException {
        if (stream != null) stream.close();
        if (message != null) message.close();
    }

    public int getStatusCode() throws IOException { return message.getStatusCode(); }

    public Set getHeaderNames() throws IOException { return message.getHeaderNames(); }

    public String getContentType() throws IOException { return message.getContentType(); }

    public String getStringHeader(String name) throws IOException { return message.getStringHeader(name); }

    public int getIntHeader(String name) throws IOException { return message.getIntHeader(name); }

    public long getDateHeader(String name) throws IOException { return message.getDateHeader(name); }

    public String getMultipartType() throws IOException { return message.getMultipartType(); }

    public boolean nextPart() throws IOException { return message.nextPart(); }

    public com.sun.xml.messaging.saaj.packaging.mime.internet.MimeBodyPart getCurrentPart() throws IOException { return message.getCurrentPart(); }
}
