// Stand-in for the server core's HTTP client request: collects headers and body and sends them (HTTP/1.1,
// Content-Length, Connection: close) when it is finished.
package com.garnetor.transport.http.client;

import com.garnetor.transport.util.SocketEx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;

/**
 * Headers and body are buffered until close or finish. Then the request line is written, using "/"
 * for an empty path and appending any query, followed by Host and Connection: close. A
 * Content-Length follows for any non-GET request or non-empty body, then a Basic Authorization
 * built from the socket properties unless one was set, then the stored headers and the body. The
 * sent flag makes every later call do nothing.
 */
public class HttpRequest extends OutputMessage {
    protected final SocketEx socket;
    protected final URI endpoint;
    protected final TransportMethod method;
    protected final boolean chunking;
    protected final boolean checkResponse;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private boolean sent;

    public HttpRequest(SocketEx socket, URI endpoint, TransportMethod method, boolean chunking, boolean checkResponse)
            throws IOException {
        this.socket = socket;
        this.endpoint = endpoint;
        this.method = method;
        this.chunking = chunking;
        this.checkResponse = checkResponse;
    }

    protected String getProxyUsernameKey() { return "http.proxyUserName"; }

    protected String getProxyPasswordKey() { return "http.proxyPassword"; }

    protected String getBasicUsernameKey() { return "http.basicUserName"; }

    protected String getBasicPasswordKey() { return "http.basicPassword"; }

    private static String auth(SocketEx socket, String userKey, String passwordKey) {
        Map p = socket.ext instanceof HttpSocketData ? ((HttpSocketData) socket.ext).properties : null;
        Object user = p == null ? null : p.get(userKey);
        if (user == null) return null;
        Object password = p.get(passwordKey);
        String pair = user + ":" + (password == null ? "" : password);
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }

    /** The Proxy-Authorization value of the connection properties, or null. */
    public static String getProxyAuthString(SocketEx socket, String userKey, String passwordKey) {
        return auth(socket, userKey, passwordKey);
    }

    /** The Authorization value of the connection properties, or null. */
    public static String getBasicAuthString(SocketEx socket, String userKey, String passwordKey) {
        return auth(socket, userKey, passwordKey);
    }

    /** A request has no status. */
    public void setStatusCode(int code) {
    }

    public void setContentType(String type) { headers.put("Content-Type", type); }

    public void setStringHeader(String name, String value) { headers.put(name, value); }

    public void write(int b) { body.write(b); }

    public void write(byte[] b, int off, int len) { body.write(b, off, len); }

    public void close() throws IOException { finish(); }

    /** Sends the request once. */
    public synchronized void finish() throws IOException {
        if (sent) return;
        sent = true;
        String path = endpoint.getPath().isEmpty() ? "/" : endpoint.getPath();
        StringBuilder h = new StringBuilder().append(method).append(' ').append(path)
                .append(endpoint.getQuery() == null ? "" : "?" + endpoint.getQuery()).append(" HTTP/1.1\r\n")
                .append("Host: ").append(endpoint.getHost()).append(endpoint.getPort() < 0 ? "" : ":" + endpoint.getPort()).append("\r\n")
                .append("Connection: close\r\n");
        if (body.size() > 0 || method != TransportMethod.GET) h.append("Content-Length: ").append(body.size()).append("\r\n");
        String basic = getBasicAuthString(socket, getBasicUsernameKey(), getBasicPasswordKey());
        if (basic != null && !headers.containsKey("Authorization")) h.append("Authorization: ").append(basic).append("\r\n");
        for (Map.Entry<String, String> e : headers.entrySet()) h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        OutputStream out = socket.getOutputStream();
        out.write(h.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        body.writeTo(out);
        out.flush();
    }
}
