/*
 * Binds the inherited block-encryption engine to the Triple DES CBC URI with provider SunJCE
 * instead of BC, sizing the IV from engineGetBlockSize so that IV length always equals block
 * length.
 */
package com.ixretia.wasp.security.secext.algorithms.encryption.implementations.SunJCE;

import com.ixretia.wasp.security.secext.algorithms.encryption.implementations.BC.BlockEncryptionImpl;

public class BlockEncryptionImpl_TRIPLEDES_SunJCE
        extends BlockEncryptionImpl {

    public BlockEncryptionImpl_TRIPLEDES_SunJCE() {
    }

    public int engineGetIvLength() {
        return engineGetBlockSize();
    }

    public String getImplementedAlgorithmURI() {
        return "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
    }

    public String getRequiredProviderName() {
        return "SunJCE";
    }
}
