package com.ixretia.wasp.security.secext.algorithms.encryption.implementations.SunJCE;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * A cipher implementing the raw RSA algorithm without any padding, computed
 * with modular exponentiation on the key's modulus and exponent.
 */
public final class RSACipher_RAW extends CipherSpi {

    /**
     * True if initialized for encryption or wrapping; false otherwise.
     */
    private boolean encrypt;

    /**
     * The modulus of the RSA public or private key.
     */
    private BigInteger modulus;

    /**
     * The exponent of the RSA public or private key.
     */
    private BigInteger exponent;

    /**
     * The length of the modulus of the key.
     */
    private int modulusLength;

    /**
     * The RSA key object provided by a higher layer.
     */
    private RSAKey key;


    /**************************************
     * Required Methods from CipherSpi
     **************************************/

    /**
     * Modes are not supported; always throws.
     */
    protected void engineSetMode(String mode)
            throws NoSuchAlgorithmException {
        throw new IllegalArgumentException("No Modes");
    }

    /**
     * Paddings are not supported; always throws.
     */
    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException {
        throw new IllegalArgumentException("No Paddings");
    }

    /**
     * Returns the number of input bytes per block: one byte less than the
     * length of the modulus in bytes when encrypting, the full length of the
     * modulus in bytes otherwise.
     *
     * @return The number of bytes the cipher uses for each block.
     */
    protected int engineGetBlockSize() {
        if (this.encrypt) {
            return ((this.modulusLength + 7) / 8) - 1;
        } else {
            return ((this.modulusLength + 7) / 8);
        }
    }

    /**
     * Returns the number of bytes the cipher will output: the length of the
     * modulus in bytes when encrypting, one byte less otherwise.
     *
     * @param inputLen The amount of input data, in bytes (not used).
     * @return The amount of output data, in bytes.
     */
    protected int engineGetOutputSize(int inputLen) {
        if (this.encrypt) {
            return (this.modulusLength + 7) / 8;
        } else {
            return ((this.modulusLength + 7) / 8) - 1;
        }
    }

    /**
     * No IV is used, so this method always returns null.
     *
     * @return Always null.
     */
    protected byte[] engineGetIV() {
        return null;
    }

    /**
     * No parameters are used, so this method always returns null.
     *
     * @return Always null.
     */
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    /**
     * Initialize this cipher with the given RSA public or private key.
     * Encryption is selected for <code>Cipher.ENCRYPT_MODE</code> and
     * <code>Cipher.WRAP_MODE</code>, decryption for any other mode.
     *
     * @param opmode The mode of operation of the cipher.
     * @param key    An RSA public or private key.
     * @param sr     Ignored, this cipher does not use any randomness.
     * @throws InvalidKeyException Thrown if the key is neither an RSA private
     *                             key nor an RSA public key, including when it
     *                             is <code>null</code>.
     */
    protected void engineInit(int opmode, Key key, SecureRandom sr)
            throws InvalidKeyException {

        // check if the key is the right type--it's either a RSAPublicKey
        // or a RSAPrivateKey.
        if (key instanceof RSAPrivateKey) {

            // Set the key that was given.
            this.key = (RSAKey) key;

            // Obtain the modulus and exponent for this key.
            this.modulus = this.key.getModulus();
            this.modulusLength = this.modulus.bitLength();
            this.exponent = ((RSAPrivateKey) key).getPrivateExponent();

        } else if (key instanceof RSAPublicKey) {

            // Set the key that was given.
            this.key = (RSAKey)key;

            // Obtain the modulus and exponent for this key.
            this.modulus = this.key.getModulus();
            this.modulusLength = this.modulus.bitLength();
            this.exponent = ((RSAPublicKey) key).getPublicExponent();

        } else {
            throw new InvalidKeyException("Key must be an instance of " +
                    "RSAKey!");
        }

        // initialize our opmode boolean.
        this.encrypt = (opmode == Cipher.ENCRYPT_MODE ||
                opmode == Cipher.WRAP_MODE);
    }

    /**
     * Algorithm parameter specs are not supported; always throws.
     *
     * @throws InvalidAlgorithmParameterException Always.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec ap,
            SecureRandom sr)
            throws InvalidKeyException, InvalidAlgorithmParameterException {

        throw new InvalidAlgorithmParameterException(
                "This cipher do not support AlgorithmParametersSpec");
    }

    /**
     * Algorithm parameters are not supported; always throws.
     *
     * @throws InvalidAlgorithmParameterException Always.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters ap,
            SecureRandom sr)
            throws InvalidKeyException, InvalidAlgorithmParameterException {

        throw new InvalidAlgorithmParameterException(
                "This cipher do not support AlgorithmParameters");
    }

    /**
     * Updates the buffer. This operation is not supported! RSA requires a
     * complete buffer.
     *
     * @throws RuntimeException Thrown when called.
     */
    protected byte[] engineUpdate(byte[] in, int offset, int len) {
        throw new RuntimeException("Update operation is unsupported");
    }

    /**
     * Updates the buffer. This operation is not supported! RSA requires a
     * complete buffer.
     *
     * @throws RuntimeException Thrown when called.
     */
    protected int engineUpdate(byte[] in, int offset, int len,
            byte[] out, int outOffset) throws ShortBufferException {
        throw new RuntimeException("Update operation is unsupported");
    }

    /**
     * Encrypts or decrypts the given input as a single block, depending on
     * the mode the cipher was initialized with.
     *
     * @param in     The input data.
     * @param offset Offset into the input buffer where the input begins.
     * @param len    The length of the input.
     * @return A new buffer of <code>engineGetOutputSize(len)</code> bytes
     *         containing the result.
     * @throws IllegalBlockSizeException Thrown if len is greater than
     *                                   engineGetBlockSize().
     */
    protected byte[] engineDoFinal(byte[] in, int offset, int len)
            throws IllegalBlockSizeException, BadPaddingException {

        // engineGetOutputSize() is the correct value, no matter if this is
        // encryption or decryption.
        byte[] out = new byte[engineGetOutputSize(len)];

        try {
            // perform the doFinal method and pass the results straight back
            // to the caller.
            engineDoFinal(in, offset, len, out, 0);
            return out;
        } catch (ShortBufferException ex) {
            // we've already prevented this from occurring.
            throw new RuntimeException(
                    "Should buffer for storing results, internal exception!");
        }
    }

    /**
     * Encrypts or decrypts the given input as a single block, depending on
     * the mode the cipher was initialized with, and stores the result in the
     * output buffer.
     *
     * @param in        The input data.
     * @param offset    Offset into the input buffer where the input begins.
     * @param len       The length of the input.
     * @param out       The output buffer, which will contain the encrypted or
     *                  decrypted output.
     * @param outOffset The offset into the output buffer to start storing data.
     * @return The number of bytes reported as stored in the output buffer.
     * @throws IllegalBlockSizeException Thrown if len is greater than
     *                                   engineGetBlockSize().
     */
    protected int engineDoFinal(byte[] in, int offset, int len,
            byte[] out, int outOffset)
            throws ShortBufferException, IllegalBlockSizeException,
            BadPaddingException {

        // ensure the length of the input buffer is no longer than the
        // block size.
        if (len > engineGetBlockSize()) {
            throw new IllegalBlockSizeException("Input too large");
        }

        byte[] inputData;
        // correct array if the input is not size length.
        if (offset == 0 && len == in.length) {
            inputData = in;
        } else {
            inputData = new byte[len];
            System.arraycopy(in, offset, inputData, 0, len);
        }
        // compute result using modular pow()
        BigInteger algInput = new BigInteger(1, inputData);
        byte[] algOutput = algInput.modPow(this.exponent, this.modulus).toByteArray();

        int algOuputLength = algOutput.length;
        int engineOutputSize = engineGetOutputSize(len);

        if (encrypt) {
            if (algOutput[0] == 0x00 && algOuputLength > engineOutputSize) {
                //skip leading zero byte
                algOuputLength--;
                System.arraycopy(algOutput, 1, out, outOffset, algOuputLength);
            } else if (algOuputLength < engineOutputSize) {
                //pad result to correct size when shorter
                System.arraycopy(algOutput, 0, out, outOffset + engineOutputSize - algOuputLength, algOuputLength);
                for (int i = 0; i < (engineOutputSize - algOuputLength); i++) {
                    out[outOffset + i] = 0;
                }
                algOuputLength = engineOutputSize;
            } else {
                //copy to return array directly
                System.arraycopy(algOutput, 0, out, outOffset, engineOutputSize);
            }
        } else {
            int start = 0;
            if (algOutput[0] == 0x00) {
                //skip leading zero byte
                start = 1;
                algOuputLength--;
            }
            if (algOuputLength > engineOutputSize) {
                throw new BadPaddingException("Decrypted block too large");
            }
            //pad result to correct size when shorter
            for (int i = 0; i < (engineOutputSize - algOuputLength); i++) {
                out[outOffset + i] = 0;
            }
            System.arraycopy(algOutput, start, out, outOffset + engineOutputSize - algOuputLength, algOuputLength);
            algOuputLength = engineOutputSize;
        }

        return algOuputLength;
    }
}
