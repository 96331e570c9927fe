// Stand-in for the server core's output message wrapper: hands every call on to the wrapped message; writes go
// to the stream set by setWrappedStream when there is one. initStream() runs once, before the first write.
package org.garnetor.transport;

import java.io.IOException;
import java.io.OutputStream;

public class OutputMessageWrapper extends OutputMessage {
    protected OutputMessage message;
    private OutputStream stream;
    private boolean initialized;

    public OutputMessageWrapper(OutputMessage message) {
        this.message = message;
    }

    /** Runs before the first write, e.g. to set headers that depend on the body. */
    protected void initStream() throws IOException {
    }

    protected void setWrappedStream(OutputStream stream) {
        this.stream = stream;
    }

    private OutputStream out() throws IOException {
        if (!initialized) {
            initialized = true;
            initStream();
        }
        return stream != null ? stream : message;
    }

    public void write(int b) throws IOException { out().write(b); }

    public void write(byte[] b) throws IOException { out().write(b, 0, b.length); }

    public void write(byte[] b, int off, int len) throws IOException { out().write(b, off, len); }

    public void flush() throws IOException { out().flush(); }

    public void close() throws IOException {
        out();
        if (stream != null) stream.close();
        message.close();
    }

    public void setStatusCode(int code) { message.setStatusCode(code); }

    public void setContentType(String type) { message.setContentType(type); }

    public void setStringHeader(String name, String value) { message.setStringHeader(name, value); }

    public void setIntHeader(String name, int value) { message.setIntHeader(name, value); }

    public void setMultipartType(String type) throws IOException { message.setMultipartType(type); }

    public void nextPart() throws IOException { out().flush(); message.nextPart(); }
}
