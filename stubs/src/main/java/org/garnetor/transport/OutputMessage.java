// Stand-in for the server core's output message: the status, headers and body stream of a response (or request).
package org.garnetor.transport;

import java.io.OutputStream;

public abstract class OutputMessage extends OutputStream {
    public abstract void setStatusCode(int code);

    public abstract void setContentType(String type);

    public abstract void setStringHeader(String name, String value);

    public void setIntHeader(String name, int value) {
        setStringHeader(name, Integer.toString(value));
    }

    /** Makes the message a multipart one of the given MIME type (its content type). */
    public void setMultipartType(String type) throws java.io.IOException {
        setContentType(type);
    }

    /** Ends the current part of a multipart message: what was written goes out. */
    public void nextPart() throws java.io.IOException {
        flush();
    }
}
