// Stand-in for the engine's part of an incoming message (the XML part or an attachment): its MIME headers and content.
package org.ixretia.wasp.soap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

public interface MessagePart {
    String getContentType();

    /** The MIME header of the part (any case), or null. */
    String getMimeHeader(String name) throws IOException;

    Set getHeaderNames() throws IOException;

    InputStream getInputStream() throws IOException;
}
