// Stand-in for the web-bean UI framework's (server core) download: initialized with a stream, it makes the response
// the stream's content, sent as a file of its name (the task sets Context LAF 1 and puts it alone on the page).
package com.ixretia.web.webbean;

import com.ixretia.web.Context;

import java.io.IOException;
import java.io.InputStream;

public class Download extends WebBeanImpl {
    private String fileName;
    private byte[] content = new byte[0];

    public Download(Context context) { super(context); }

    public String getFileName() { return fileName; }

    public void setFileName(String fileName) { this.fileName = fileName; }

    public byte[] getContent() { return content; }

    private String contentType = "application/octet-stream";

    public String getContentType() { return contentType; }

    public void setContentType(String contentType) { this.contentType = contentType; }

    protected void initializeBean(Context context, Object propertyObject) throws InitializationException {
        if (propertyObject instanceof InputStream) {
            try (InputStream in = (InputStream) propertyObject) {
                content = in.readAllBytes();
            } catch (IOException e) {
                throw new InitializationException("Can not read the download " + fileName, e);
            }
        }
    }

    public void render(StringBuilder out) {
        out.append("<a class=\"").append(cssClass()).append("\">").append(esc(fileName)).append("</a>");
    }
}
