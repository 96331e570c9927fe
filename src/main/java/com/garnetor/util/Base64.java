package com.garnetor.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 helper of the console and adaptor code; the decoding is org.garnetor.util.Base64's. Encoded data comes in
 * lines of 64 characters, each ending with a line break: the body of a PEM block, between its BEGIN and END lines.
 */
public class Base64 {
    public static byte[] encode(byte[] data) {
        return (java.util.Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(data) + "\n").getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] decode(byte[] data) {
        return org.garnetor.util.Base64.decode(data);
    }
}
