// Stand-in for the engine's message attachment type: binary content carried with a SOAP message (here inline,
// as base64, by the plain SOAP engine).
package org.garnetor.wasp.types;

import java.io.InputStream;

public class MessageAttachment {
    private InputStream data;

    public InputStream getData() {
        return data;
    }

    public void setData(InputStream data) {
        this.data = data;
    }
}
