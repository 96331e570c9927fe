/*
 * Binds the inherited AES key-wrap engine to the kw-aes192 URI and provider BC; engineGetIvLength
 * returns -1 instead of a byte count.
 */
package com.ixretia.wasp.security.secext.algorithms.encryption.implementations.BC;

public class KeyWrapImpl_AES192_BC extends KeyWrapImpl_AES_BC {

    public KeyWrapImpl_AES192_BC() {
    }

    public int engineGetIvLength() {
        return -1;
    }

    public String getImplementedAlgorithmURI() {

        return "http://www.w3.org/2001/04/xmlenc#kw-aes192";
    }

    public String getRequiredProviderName() {
        return "BC";
    }

}
