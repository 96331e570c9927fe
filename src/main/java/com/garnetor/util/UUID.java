package com.garnetor.util;

/**
 * Makes unique identifiers.
 */
public class UUID {
    /** A new random (version 4) UUID in its usual text form. */
    public static String uuidgen() {
        return java.util.UUID.randomUUID().toString();
    }
}
