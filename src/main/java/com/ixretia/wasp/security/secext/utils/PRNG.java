/*
 * Creates one shared SecureRandom on first request and hands that same generator to every caller
 * of getInstance.
 */
package com.ixretia.wasp.security.secext.utils;

import java.security.SecureRandom;

/**
 * The one random number generator of the encryption algorithms.
 */
public class PRNG {
    private static PRNG instance;

    private final SecureRandom secureRandom = new SecureRandom();

    private PRNG() {
    }

    /**
     * Synchronized so that two concurrent first calls cannot create two instances.
     */
    public static synchronized PRNG getInstance() {
        if (instance == null) {
            instance = new PRNG();
        }
        return instance;
    }

    public SecureRandom getSecureRandom() {
        return secureRandom;
    }
}
