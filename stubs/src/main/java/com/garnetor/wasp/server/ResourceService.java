// Stand-in for the server core's static web content: answers GET <path> with the class-path resource of that
// name (the consoles' style sheets, scripts and images); 404 when there is none, 403 for "..".
package com.garnetor.wasp.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.ixretia.wasp.webservice.RawService;

public class ResourceService implements RawService {
    public void process(Connection connection) throws IOException {
        String path = connection.getURI().getPath();
        OutputMessage out = connection.getOutputMessage();
        InputStream in = path.contains("..") ? null : ResourceService.class.getClassLoader().getResourceAsStream(path.substring(1));
        if (in == null) {
            out.setStatusCode(path.contains("..") ? HttpURLConnection.HTTP_FORBIDDEN : HttpURLConnection.HTTP_NOT_FOUND);
            out.setContentType("text/plain; charset=UTF-8");
            out.write(("Not found: " + path + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String ext = path.substring(path.lastIndexOf('.') + 1);
        out.setContentType(ext.equals("css") ? "text/css" : ext.equals("js") ? "text/javascript" : ext.equals("gif") ? "image/gif"
                : ext.equals("png") ? "image/png" : ext.equals("html") ? "text/html" : "application/octet-stream");
        try (InputStream body = in) {
            body.transferTo(out);
        }
    }
}
