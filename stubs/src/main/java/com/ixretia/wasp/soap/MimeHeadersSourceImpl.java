// Stand-in for the engine's MIME headers of an incoming message: the transport headers of the input message, by name
// in any case.
package com.ixretia.wasp.soap;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.garnetor.transport.InputMessage;

class MimeHeadersSourceImpl {
    private final Map headers = new LinkedHashMap();
    private String contentType;

    /** Reads the headers of the message (of the whole message when it is multipart). */
    void init(InputMessage message, boolean multipart) throws IOException {
        headers.clear();
        for (Iterator i = message.getHeaderNames().iterator(); i.hasNext();) {
            String name = (String) i.next();
            headers.put(name, message.getStringHeader(name));
        }
        contentType = message.getContentType();
    }

    String getMimeHeader(String name) {
        for (Iterator i = headers.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (((String) e.getKey()).equalsIgnoreCase(name)) return (String) e.getValue();
        }
        return null;
    }

    Set getHeaderNames() {
        return headers.keySet();
    }

    String getContentType() {
        return contentType;
    }

    void clear() {
        headers.clear();
        contentType = null;
    }
}
