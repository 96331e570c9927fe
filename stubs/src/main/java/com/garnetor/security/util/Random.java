// Stand-in for the security core's shared source of random numbers (a SecureRandom).
package com.garnetor.security.util;

import java.security.SecureRandom;

public class Random {
    private static final SecureRandom random = new SecureRandom();

    public static SecureRandom getRandom() {
        return random;
    }
}
