package com.ixretia.wasp.security.secext.algorithms;

import javax.crypto.Cipher;

/**
 * What the encryption algorithms ask of the algorithm table beyond the library's
 * <code>org.apache.xml.security.algorithms.JCEMapper</code>: the JCE name of an algorithm URI for
 * a provider, and the kind of key an algorithm URI takes.
 */
public class JCEMapper {

    /** A JCE algorithm name with the provider it was asked for. */
    public static class ProviderIdClass {
        private final String algorithmID;
        private final String providerId;

        ProviderIdClass(String algorithmID, String providerId) {
            this.algorithmID = algorithmID;
            this.providerId = providerId;
        }

        public String getAlgorithmID() {
            return algorithmID;
        }

        public String getProviderId() {
            return providerId;
        }
    }

    /**
     * @return the JCE name of the algorithm, null for an unknown URI
     */
    public static ProviderIdClass translateURItoJCEID(String algorithmURI, String requestedProviderId) {
        String algorithmID = org.apache.xml.security.algorithms.JCEMapper.translateURItoJCEID(algorithmURI);
        return algorithmID == null ? null : new ProviderIdClass(algorithmID, requestedProviderId);
    }

    /**
     * @return 3 (secret key) for the block encryption and symmetric key wrap algorithms, 0 for any
     *         other URI
     */
    public static int getKeyTypeFromURI(String algorithmURI) {
        String algorithmClass = org.apache.xml.security.algorithms.JCEMapper.getAlgorithmClassFromURI(algorithmURI);
        if ("BlockEncryption".equals(algorithmClass) || "SymmetricKeyWrap".equals(algorithmClass)) {
            return Cipher.SECRET_KEY;
        }
        return 0;
    }
}
