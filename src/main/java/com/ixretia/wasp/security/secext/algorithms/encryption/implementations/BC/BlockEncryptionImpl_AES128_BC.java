/*
 * Binds the inherited block-encryption engine to the AES-128-CBC algorithm URI and provider BC,
 * with a 16-byte IV (128 / 8).
 */
package com.ixretia.wasp.security.secext.algorithms.encryption.implementations.BC;

public class BlockEncryptionImpl_AES128_BC extends BlockEncryptionImpl {
    public BlockEncryptionImpl_AES128_BC() { }

    public int engineGetIvLength() {
        return 128 / 8;
    }

    public String getImplementedAlgorithmURI() {
        return "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
    }

    public String getRequiredProviderName() {
        return "BC";
    }

}
