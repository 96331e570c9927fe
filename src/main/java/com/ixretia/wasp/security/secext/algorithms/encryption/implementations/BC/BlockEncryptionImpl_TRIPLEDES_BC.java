/*
 * Binds the inherited block-encryption engine to the Triple DES CBC URI and provider BC, taking
 * the IV length from engineGetBlockSize so IV and block always match.
 */
package com.ixretia.wasp.security.secext.algorithms.encryption.implementations.BC;

public class BlockEncryptionImpl_TRIPLEDES_BC extends BlockEncryptionImpl {

    public BlockEncryptionImpl_TRIPLEDES_BC() {
    }

    public int engineGetIvLength() {
        return engineGetBlockSize();
    }


    public String getImplementedAlgorithmURI() {
        return "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
    }

    public String getRequiredProviderName() {
        return "BC";
    }
}
