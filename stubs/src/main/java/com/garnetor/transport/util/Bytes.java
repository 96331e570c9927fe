// Stand-in for the server core's byte-array helpers.
package com.garnetor.transport.util;

public class Bytes {
    /** The index of the byte in b[off, off+len), or -1. */
    public static int indexOf(byte[] b, int off, int len, byte value) {
        for (int i = off; i < off + len; i++) if (b[i] == value) return i;
        return -1;
    }

    /** The decimal number written in b[off, off+len). */
    public static int parseInt(byte[] b, int off, int len) {
        return Integer.parseInt(new String(b, off, len, java.nio.charset.StandardCharsets.US_ASCII).trim());
    }
}
