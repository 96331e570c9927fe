// Stand-in for the engine's MTOM attachment type: binary content with its content type, which a SOAP
// call carries as an XOP attachment (or inline base64 when MTOM is not used).
package org.garnetor.wasp.types;

import java.io.InputStream;

public class MtomMessageAttachment {
    private final InputStream inputStream;
    private final String contentType;

    public MtomMessageAttachment(InputStream inputStream, String contentType) {
        this.inputStream = inputStream;
        this.contentType = contentType;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getContentType() {
        return contentType;
    }
}
