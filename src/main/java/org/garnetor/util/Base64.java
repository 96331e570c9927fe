package org.garnetor.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding and decoding (RFC 2045 alphabet). Encoded data may be broken into lines of 76
 * characters; decoding skips line breaks and other characters outside the alphabet.
 */
public class Base64 {
    public static byte[] encode(byte[] data) {
        return encode(data, false);
    }

    public static byte[] encode(byte[] data, boolean insertNL) {
        return (insertNL ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encode(data);
    }

    public static String encodeToString(byte[] data) {
        return new String(encode(data, false), StandardCharsets.US_ASCII);
    }

    public static byte[] decode(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    public static byte[] decode(String data) {
        return decode(data.getBytes(StandardCharsets.US_ASCII));
    }
}
