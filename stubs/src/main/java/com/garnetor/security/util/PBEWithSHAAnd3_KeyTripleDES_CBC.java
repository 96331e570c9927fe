// Stand-in for the security core's password-based cipher PBEWithSHAAnd3-KeyTripleDES-CBC: key and IV derived from
// the password and salt by the PKCS#12 scheme with SHA-1 (BouncyCastle), triple DES in CBC mode with PKCS#5 padding.
package com.garnetor.security.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class PBEWithSHAAnd3_KeyTripleDES_CBC {

    private static ParametersWithIV derive(String password, byte[] salt, int iterations) {
        PKCS12ParametersGenerator generator = new PKCS12ParametersGenerator(new SHA1Digest());
        generator.init(PBEParametersGenerator.PKCS12PasswordToBytes(password.toCharArray()), salt, iterations);
        return (ParametersWithIV) generator.generateDerivedParameters(192, 64);
    }

    public SecretKey getKey(String password, byte[] salt, int iterations) {
        return new SecretKeySpec(((KeyParameter) derive(password, salt, iterations).getParameters()).getKey(), "DESede");
    }

    public IvParameterSpec getIvSpec(String password, byte[] salt, int iterations) {
        return new IvParameterSpec(derive(password, salt, iterations).getIV());
    }

    /** A cipher of this scheme, initialized for the mode (Cipher.ENCRYPT_MODE or DECRYPT_MODE). */
    public Cipher init(int mode, SecretKey key, IvParameterSpec iv) throws java.security.GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(mode, key, iv);
        return cipher;
    }
}
