package com.garnetor.security.util;

import com.garnetor.wasp.Constants;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.garnetor.util.RuntimeWrappedException;

public class CryptTools {
    /**
     * Encrypts the given byte array.
     *
     * @param plain array of bytes the plain text array to encrypt
     * @return data the encrypted array of bytes of the plain text
     */
    public byte[] encryptBytes(byte[] plain) {
        if (cipher == null) {
            return plain;
        }
        return encrypt(plain);
    }

    /**
     * Decrypts the given byte array.
     *
     * @param encrypted array of bytes the encrypted text
     * @return data the decrypted array of bytes of the plain text
     */
    public byte[] decryptBytes(byte[] encrypted) {
        if (cipher == null) {
            return encrypted;
        }
        return decrypt(encrypted);
    }

    /**
     * Encrypts the given String to string
     *
     * @param plain plain text String to be encrypted
     * @return encrypted the encrypted String of the plain text String
     */
    public String encryptString(String plain) {
        try {
            if (cipher == null) {
                return plain;
            }
            byte[] encryptedBytes = encrypt(plain.getBytes(Constants.UTF_8));
            byte[] encoded = org.garnetor.util.Base64.encode(encryptedBytes, false);
            return new String(encoded, Constants.UTF_8);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeWrappedException(e);
        }

    }

    /**
     * Decrypts the given String to string
     *
     * @param encrypted encrypted String to be decrypted
     * @return plain the decrypted text String
     */
    public String decryptString(String encrypted) {
        try {
            if (cipher == null) {
                return encrypted;
            }
            byte[] decode = org.garnetor.util.Base64.decode(encrypted.getBytes(Constants.UTF_8));
            byte[] plain = decrypt(decode);
            return new String(plain, Constants.UTF_8);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    private byte[] encrypt(byte[] data) {
        try {
            Cipher c = cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            return c.doFinal(data);
        } catch (Exception e) {
            throw new RuntimeWrappedException("Data encryption failed", e);
        }
    }

    private byte[] decrypt(byte[] data) {
        try {
            Cipher c = cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            return c.doFinal(data);
        } catch (Exception e) {
            throw new RuntimeWrappedException("Data decryption failed", e);
        }
    }

    /**
     * Constructs the CryptTool with the specified password and salt.
     * Without a password no encryption is done.
     *
     * @param password String
     * @param salt     byte[]
     */
    public CryptTools(String password, byte[] salt) {
        if (password == null || "".equals(password)) {
            return;
        }
        this.password = password;
        cipher = new PBEWithSHAAnd3_KeyTripleDES_CBC();
        setSalt(salt);
    }

    private PBEWithSHAAnd3_KeyTripleDES_CBC cipher;
    private SecretKey secretKey;
    private IvParameterSpec ivSpec;
    private byte salt[];
    String password = "";

    /**
     * Sets the salt for the crypt tools. If no salt is passed, generates a
     * new one.
     *
     * @param newSalt byte[]
     * @return Returns the salt that was generated, or the passed salt if it is
     *         not null.
     */
    public byte[] setSalt(byte[] newSalt) {
        salt = newSalt;
        if (salt == null) {
            salt = new byte[8];
            Random.getRandom().nextBytes(salt);

        }
        if (cipher != null) {
            secretKey = cipher.getKey(password, salt, 1024);
            ivSpec = cipher.getIvSpec(password, salt, 1024);
        }
        return salt;
    }

    public byte[] getSalt() {
        return salt;
    }
}
