// Stand-in for the server core's HTTP server transport, on Jetty 4 (org.mortbay.http): every request becomes a
// ServerConnection (URI, method, input and output message) handed to the transport's ConnectionHandler.
package com.garnetor.transport.http.server;

import com.garnetor.debug.Category;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.TransportStartException;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.server.ConnectionHandler;
import org.garnetor.transport.server.ServerConnection;
import org.garnetor.util.RuntimeWrappedException;
import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SocketListener;
import org.mortbay.http.handler.AbstractHttpHandler;

public class Jetty implements Transport, VetoableChangeListener {
    protected Category log = Category.getCategory("com.garnetor.transport.http.server");
    protected HttpServer server;
    protected SocketListener socketListener;
    private ConnectionHandler handler;
    private URI base;
    private Configurable conf;

    /** Makes the listener that start() binds; the HTTPS transport makes its TLS listener here. */
    protected void createNewSocketListener() throws RuntimeWrappedException {
        socketListener = new SocketListener();
    }

    /** The settings; changes to them reach vetoableChange while the listener runs. */
    public void load(Configurable conf) {
        this.conf = conf;
    }

    /** Nothing of the plain HTTP listener changes at run time. */
    public void vetoableChange(PropertyChangeEvent event) throws PropertyVetoException {
    }

    public void destroy() {
        stop();
    }

    public int getType() {
        return 3;
    }

    public Set getMethods() {
        Set s = new LinkedHashSet();
        s.add(TransportMethod.GET);
        s.add(TransportMethod.POST);
        return s;
    }

    /** Listens on the host and port of the URI (port 0 takes a free port). */
    public void start(URI endpoint) throws TransportStartException {
        try {
            server = new HttpServer();
            createNewSocketListener();
            socketListener.setHost(endpoint.getHost());
            socketListener.setPort(endpoint.getPort() < 0 ? 80 : endpoint.getPort());
            server.addListener(socketListener);
            HttpContext context = server.addContext("/");
            context.addHandler(new Handler());
            server.start();
            if (conf != null) conf.addVetoableChangeListener(this);
            int port = socketListener.getServerSocket().getLocalPort();
            base = new URI(endpoint.getScheme() + "://" + endpoint.getHost() + ":" + port);
            log.info("listening on " + base);
        } catch (Exception e) {
            throw new TransportStartException("cannot listen on " + endpoint, e);
        }
    }

    public void stop() {
        if (conf != null) conf.removeVetoableChangeListener(this);
        try {
            if (server != null && server.isStarted()) server.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isStarted() {
        return server != null && server.isStarted();
    }

    public ConnectionHandler setHandler(ConnectionHandler h) {
        ConnectionHandler old = handler;
        handler = h;
        return old;
    }

    public String getLocalPath(URI absolute) {
        return base != null && absolute.getPort() == base.getPort() ? absolute.getPath() : null;
    }

    public Endpoint[] getAbsolutePath(String local) throws MalformedURLException {
        return base == null ? new Endpoint[0] : new Endpoint[] {new Endpoint(base.toExternalForm() + local)};
    }

    /** The server part opens no client connections (ClientServerTransport pairs it with HttpClient). */
    public ClientConnection newConnection(URI uri, TransportMethod method, Map properties) throws IOException {
        throw new IOException("the HTTP server transport opens no client connections: " + uri);
    }

    private class Handler extends AbstractHttpHandler {
        public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response)
                throws HttpException, IOException {
            ConnectionHandler h = handler;
            if (h == null) return;
            JettyConnection c = new JettyConnection(request, response);
            h.handle(c);
            c.getOutputMessage().close();
            request.setHandled(true);
        }
    }

    static class JettyConnection implements ServerConnection {
        private final HttpRequest request;
        private final URI uri;
        private InputMessage in;
        private OutputMessage out;

        JettyConnection(HttpRequest request, HttpResponse response) {
            this.request = request;
            String q = request.getQuery();
            String type = request.getContentType();
            byte[] form = null;
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                // the fields of a posted form are parameters of the URI like those of the query
                try {
                    form = request.getInputStream().readAllBytes();
                } catch (IOException e) {
                    throw new RuntimeWrappedException(e);
                }
                StringBuilder b = new StringBuilder(q == null ? "" : q);
                for (String pair : new String(form, StandardCharsets.ISO_8859_1).split("&")) {
                    int eq = pair.indexOf('=');
                    try {
                        b.append('&').append(encode(eq < 0 ? pair : pair.substring(0, eq))).append('=')
                                .append(encode(eq < 0 ? "" : pair.substring(eq + 1)));
                    } catch (IllegalArgumentException e) {
                        // not a form field
                    }
                }
                q = b.toString();
            }
            uri = new URI(request.getScheme() + "://" + request.getHost() + ":" + request.getPort()
                    + request.getURI().getPath() + (q == null ? "" : "?" + q));
            in = new Input(request, form);
            out = new Output(response);
        }

        /** A form field (name or value) decoded and encoded again, so that it is a valid part of a URI. */
        private static String encode(String field) {
            return URLEncoder.encode(URLDecoder.decode(field, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        }

        public URI getURI() { return uri; }

        public TransportMethod getMethod() { return TransportMethod.valueOf(request.getMethod()); }

        public InputMessage getInputMessage() { return in; }

        public void setInputMessage(InputMessage message) { in = message; }

        public OutputMessage getOutputMessage() { return out; }

        public void setOutputMessage(OutputMessage message) { out = message; }

        public String getClientAddress() { return request.getRemoteAddr(); }
    }

    static class Input extends InputMessage {
        private final HttpRequest request;
        private InputStream body;

        Input(HttpRequest request, byte[] form) {
            this.request = request;
            this.body = form != null ? new ByteArrayInputStream(form) : request.getInputStream();
        }

        public int read() throws IOException { return body.read(); }

        public int read(byte[] b, int off, int len) throws IOException { return body.read(b, off, len); }

        /** The rest of the body (read in full at the first call), as a reader of self-delimited tokens needs it. */
        public int available() throws IOException {
            if (!(body instanceof ByteArrayInputStream)) body = new ByteArrayInputStream(body.readAllBytes());
            return body.available();
        }

        public int getStatusCode() { return 0; }

        public Set getHeaderNames() {
            Set s = new LinkedHashSet();
            for (Enumeration e = request.getFieldNames(); e.hasMoreElements(); ) s.add(e.nextElement());
            return s;
        }

        public String getContentType() { return request.getContentType(); }

        public String getStringHeader(String name) { return request.getField(name); }

        public int getIntHeader(String name) { return request.getIntField(name); }

        public long getDateHeader(String name) { return request.getDateField(name); }
    }

    static class Output extends OutputMessage {
        private final HttpResponse response;
        private OutputStream body;

        Output(HttpResponse response) {
            this.response = response;
        }

        private OutputStream body() {
            if (body == null) body = response.getOutputStream();
            return body;
        }

        public void write(int b) throws IOException { body().write(b); }

        public void write(byte[] b, int off, int len) throws IOException { body().write(b, off, len); }

        public void flush() throws IOException { body().flush(); }

        public void close() throws IOException { body().flush(); }

        public void setStatusCode(int code) { response.setStatus(code); }

        public void setContentType(String type) { response.setContentType(type); }

        /** Set-Cookie may repeat: each value is a header of its own. */
        public void setStringHeader(String name, String value) {
            if ("Set-Cookie".equalsIgnoreCase(name)) response.addField(name, value);
            else response.setField(name, value);
        }
    }
}
