// Stand-in for the server core's HTTP client response: reads the status line, headers and body (Content-Length,
// chunked, or up to the end of the connection) after the request is sent.
package com.garnetor.transport.http.client;

import com.garnetor.transport.util.Bytes;
import com.garnetor.transport.util.ReadLine;
import com.garnetor.transport.util.SocketEx;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.garnetor.transport.InputMessage;

/**
 * The first call that needs the response runs ensure, which finishes the request when asked to. It
 * then parses the status from the field after the first space of the status line and stores the
 * headers lower-cased. read stays within Content-Length, walks the chunk-size lines in chunked
 * mode, or reads to the end of the stream. available drains the rest into memory, and later reads
 * come from that copy.
 */
public class HttpResponse extends InputMessage {
    private final SocketEx socket;
    private final HttpRequest request;
    private final boolean finishRequest;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int status = -1;
    private InputStream in;
    private java.io.ByteArrayInputStream rest;
    private long left = -1;
    private boolean chunked;
    private ReadLine line;

    public HttpResponse(SocketEx socket, HttpRequest request, boolean finishRequest) {
        this.socket = socket;
        this.request = request;
        this.finishRequest = finishRequest;
    }

    /** Sends the request before the response is read. */
    protected void finishRequest() throws IOException {
        request.finish();
    }

    private void ensure() throws IOException {
        if (status >= 0) return;
        if (finishRequest) finishRequest();
        in = new BufferedInputStream(socket.getInputStream());
        line = new ReadLine(in);
        line.read();
        int sp = Bytes.indexOf(line.buffer, 0, line.count, (byte) ' ');
        if (sp < 0) throw new IOException("malformed status line from " + socket);
        int sp2 = Bytes.indexOf(line.buffer, sp + 1, line.count - sp - 1, (byte) ' ');
        status = Bytes.parseInt(line.buffer, sp + 1, (sp2 < 0 ? line.count : sp2) - sp - 1);
        while (line.read() > 0) {
            String h = new String(line.buffer, 0, line.count, StandardCharsets.ISO_8859_1);
            int colon = h.indexOf(':');
            if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
        }
        chunked = "chunked".equalsIgnoreCase(headers.get("transfer-encoding"));
        if (!chunked && headers.containsKey("content-length")) left = Long.parseLong(headers.get("content-length"));
        if (chunked) left = 0;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    /** The rest of the body (read in full at the first call), as a reader of self-delimited tokens needs it. */
    public int available() throws IOException {
        if (rest == null) {
            java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = read(b, 0, b.length)) >= 0;) all.write(b, 0, n);
            rest = new java.io.ByteArrayInputStream(all.toByteArray());
        }
        return rest.available();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (rest != null) return rest.read(b, off, len);
        ensure();
        if (chunked && left == 0) {
            line.read();
            if (line.count == 0) line.read();
            String size = new String(line.buffer, 0, line.count, StandardCharsets.ISO_8859_1).split(";")[0].trim();
            left = Long.parseLong(size, 16);
            if (left == 0) {
                chunked = false;
                return -1;
            }
        }
        if (left == 0 && !chunked) return -1;
        int n = in.read(b, off, left < 0 ? len : (int) Math.min(len, left));
        if (n > 0 && left > 0) left -= n;
        return n;
    }

    public void close() throws IOException {
        socket.close();
    }

    public int getStatusCode() throws IOException { ensure(); return status; }

    public Set getHeaderNames() throws IOException { ensure(); return headers.keySet(); }

    public String getContentType() throws IOException { return getStringHeader("Content-Type"); }

    public String getStringHeader(String name) throws IOException { ensure(); return headers.get(name.toLowerCase()); }

    public int getIntHeader(String name) throws IOException {
        String v = getStringHeader(name);
        return v == null ? -1 : Integer.parseInt(v);
    }

    public long getDateHeader(String name) throws IOException {
        String v = getStringHeader(name);
        return v == null ? -1 : ZonedDateTime.parse(v, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
    }
}
