// Stand-in for the server core's debug interceptor: writes each request and response of an endpoint to the
// endpoint's debug file (<server home>/debug_a_b.txt for the path /a/b), which the debug viewer
// (DebugFileServiceImpl, GET <endpoint>/debug) shows; each entry ends with the CLOSE line.
package com.garnetor.wasp.interceptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.RawInputMessage;
import org.garnetor.transport.RawOutputMessage;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.TransportInterceptor;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.Current;

public class DebugInterceptor implements TransportInterceptor {
    static final String CLOSE = "==== CLOSE =====================================================================\n";

    public void load(Configurable config) {
    }

    public void destroy() {
    }

    /** The URL of the debug file of the endpoint path. */
    public String getFileUrl(String path) {
        return Wasp.getWaspLocation() + "/debug" + path.replace('/', '_') + ".txt";
    }

    private File file(String path) throws IOException {
        return new File(new URL(getFileUrl(path)).getFile());
    }

    /** Empties the debug file of the endpoint path. */
    public synchronized void cleanFile(String path) throws IOException {
        new FileOutputStream(file(path)).close();
    }

    private synchronized void append(String path, String head, byte[] body) throws IOException {
        try (OutputStream out = new FileOutputStream(file(path), true)) {
            out.write(head.getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.write(("\n" + CLOSE).getBytes(StandardCharsets.UTF_8));
        }
    }

    public void intercept(Connection connection, InterceptorChain chain, int position) throws IOException {
        final String path = Current.getServiceEndpointContext() != null
                ? Current.getServiceEndpointContext().getServiceEndpoint().getPath() : connection.getURI().getPath();
        InputMessage in = connection.getInputMessage();
        if (in != null) {
            final byte[] body = in.readAllBytes();
            StringBuilder head = new StringBuilder("==== REQUEST ").append(new Date()).append(' ')
                    .append(connection.getMethod()).append(' ').append(connection.getURI()).append('\n');
            for (Object name : in.getHeaderNames()) head.append(name).append(": ").append(in.getStringHeader((String) name)).append('\n');
            append(path, head.append('\n').toString(), body);
            connection.setInputMessage(new RawInputMessage(in) {
                {
                    setWrappedStream(new ByteArrayInputStream(body));
                }
            });
        }
        if (connection.getOutputMessage() != null) connection.setOutputMessage(new RawOutputMessage(connection.getOutputMessage()) {
            private final ByteArrayOutputStream copy = new ByteArrayOutputStream();
            private int status = HttpURLConnection.HTTP_OK;
            private String type;
            private boolean closed;

            public void setStatusCode(int code) { status = code; super.setStatusCode(code); }

            public void setContentType(String t) { type = t; super.setContentType(t); }

            public void write(int b) throws IOException { copy.write(b); super.write(b); }

            public void write(byte[] b) throws IOException { copy.write(b, 0, b.length); super.write(b); }

            public void write(byte[] b, int off, int len) throws IOException { copy.write(b, off, len); super.write(b, off, len); }

            public void close() throws IOException {
                super.close();
                if (closed) return;
                closed = true;
                append(path, "==== RESPONSE " + new Date() + ' ' + status + (type == null ? "" : " " + type) + "\n\n", copy.toByteArray());
            }
        });
    }
}
