// Stand-in for the server core's input message: the body stream of a request (or response) with its headers.
package org.garnetor.transport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

public abstract class InputMessage extends InputStream {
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

    /** The multipart type of the content type, or null for a single-part message. */
    public String getMultipartType() throws IOException {
        String type = getContentType();
        return type != null && type.toLowerCase().startsWith("multipart/") ? type.substring(10).split(";")[0].trim() : null;
    }

    /** Moves to the next part of a multipart message; a single-part message has no next part. */
    public boolean nextPart() throws IOException {
        return false;
    }
}
