/*
 * Wraps a caller-supplied RSA Cipher so that it runs OAEP with a fixed parameter spec, and tracks
 * the key's modulus size to tell how much plain text fits in one block. init must come before the
 * block calls, because it sets both the cipher's mode and the modulus length.
 */
package com.ixretia.wasp.security.secext.algorithms.encryption.helper;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * RSA with OAEP padding (mask generation MGF1 with SHA-1, as rsa-oaep-mgf1p prescribes) over the
 * given RSA cipher, with the given digest and OAEP parameters.
 */
public class OAEPCipher {
    private final Cipher rsaCipher;
    private final OAEPParameterSpec spec;
    private int modulusLength;
    private final int digestLength;

    public OAEPCipher(Cipher rsaCipher, MessageDigest md, byte[] oaepParams) {
        this.rsaCipher = rsaCipher;
        this.digestLength = md.getDigestLength();
        // Null oaepParams select the default empty label. The hash named by md is used for OAEP,
        // while the mask function stays MGF1 with SHA-1.
        this.spec = new OAEPParameterSpec(md.getAlgorithm(), "MGF1", MGF1ParameterSpec.SHA1,
                oaepParams == null ? PSource.PSpecified.DEFAULT : new PSource.PSpecified(oaepParams));
        this.modulusLength = 0;
    }

    public void init(int mode, Key key, SecureRandom random) throws InvalidKeyException {
        try {
            if (random == null) {
                rsaCipher.init(mode, key, spec);
            } else {
                rsaCipher.init(mode, key, spec, random);
            }
        } catch (InvalidAlgorithmParameterException e) {
            // Parameter errors are reported as key errors, so callers handle a single exception
            // type.
            throw new InvalidKeyException(e.getMessage());
        }
        // Modulus length in bytes, rounded up: a 2048-bit key gives (2048+7)/8 = 256. A key that
        // is not an RSAKey leaves 0.
        modulusLength = key instanceof RSAKey ? (((RSAKey) key).getModulus().bitLength() + 7) / 8 : 0;
    }

    /**
     * @return the longest plain text one block holds: the modulus length less the padding
     */
    public int getInputBlockSize() {
        // With SHA-1 (20-byte digest) and a 256-byte modulus: 256 - 40 - 2 = 214 bytes. Before
        // init it is 0.
        return modulusLength == 0 ? 0 : modulusLength - 2 * digestLength - 2;
    }

    public byte[] encodeBlock(byte[] in, int offset, int length) throws BadPaddingException, IllegalBlockSizeException {
        return rsaCipher.doFinal(in, offset, length);
    }

    /**
     * This is the same doFinal as encodeBlock; the direction comes from the mode passed to init.
     */
    public byte[] decodeBlock(byte[] in, int offset, int length) throws BadPaddingException, IllegalBlockSizeException {
        return rsaCipher.doFinal(in, offset, length);
    }
}
