/*
 * Runs RSA with PKCS#1 v1.5 padding through a Cipher created on each init, and reports the largest
 * plain text one block can hold. init must be called before encodeBlock or decodeBlock, which both
 * run doFinal in the mode given to init.
 */
package com.ixretia.wasp.security.secext.algorithms.encryption.implementations.SunJCE;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * RSA with PKCS#1 v1.5 padding, by the JCE provider SunJCE.
 */
class PKCS15Cipher {
    private Cipher cipher;
    private int modulusLength;

    PKCS15Cipher() {
    }

    void init(int mode, Key key, SecureRandom random) throws InvalidKeyException {
        try {
            // The transformation is looked up without a provider name, so the installed providers
            // decide which one implements it. Lookup failures are reported as InvalidKeyException.
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e.getMessage());
        }
        if (random == null) {
            cipher.init(mode, key);
        } else {
            cipher.init(mode, key, random);
        }
        modulusLength = key instanceof RSAKey ? (((RSAKey) key).getModulus().bitLength() + 7) / 8 : 0;
    }

    /**
     * @return the longest plain text one block holds: the modulus length less 11 bytes of padding
     */
    int getInputBlockSize() {
        // A 2048-bit key gives 256 - 11 = 245 bytes. It is 0 before init or for a key that is not
        // an RSAKey.
        return modulusLength == 0 ? 0 : modulusLength - 11;
    }

    byte[] encodeBlock(byte[] in, int offset, int length) throws BadPaddingException, IllegalBlockSizeException {
        return cipher.doFinal(in, offset, length);
    }

    byte[] decodeBlock(byte[] in, int offset, int length) throws BadPaddingException, IllegalBlockSizeException {
        return cipher.doFinal(in, offset, length);
    }
}
