// Stand-in for the server core's line reader: reads one CRLF (or LF) terminated line into buffer/count.
package com.garnetor.transport.util;

import java.io.IOException;
import java.io.InputStream;

public class ReadLine {
    public byte[] buffer = new byte[256];
    public int count;
    private InputStream in;

    public ReadLine(InputStream in) {
        this.in = in;
    }

    public void setInputStream(InputStream in) {
        this.in = in;
    }

    /** Reads the next line without its line end; returns its length (0 for an empty line). */
    public int read() throws IOException {
        count = 0;
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (count == buffer.length) buffer = java.util.Arrays.copyOf(buffer, count * 2);
            buffer[count++] = (byte) b;
        }
        if (b == -1 && count == 0) throw new IOException("connection closed");
        if (count > 0 && buffer[count - 1] == '\r') count--;
        return count;
    }
}
