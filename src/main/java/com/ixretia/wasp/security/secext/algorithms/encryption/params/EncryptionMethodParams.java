package com.ixretia.wasp.security.secext.algorithms.encryption.params;

/**
 * Parameters of an encryption algorithm, handed to and returned by
 * <code>EncryptionMethodSpi.engineInit</code>.
 */
public interface EncryptionMethodParams {

    /**
     * @return the URI of the algorithm these parameters belong to
     */
    String getAlgorithmURI();
}
