package com.garnetor.security.util;

/**
 * Base64 helper of the security parts; the work is org.garnetor.util.Base64's.
 */
public class Base64 {
    public static byte[] encode(byte[] data) {
        return org.garnetor.util.Base64.encode(data);
    }

    public static byte[] encode(byte[] data, boolean insertNL) {
        return org.garnetor.util.Base64.encode(data, insertNL);
    }

    public static byte[] decode(byte[] data) {
        return org.garnetor.util.Base64.decode(data);
    }
}
