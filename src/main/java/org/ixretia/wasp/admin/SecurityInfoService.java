package org.ixretia.wasp.admin;

/**
 * Tells which security providers a server's endpoints accept, so that a client can authenticate the
 * way the endpoint expects.
 */
public interface SecurityInfoService {
    /**
     * @param path the endpoint's path
     * @return the names of the security providers the endpoint accepts
     */
    String[] getAcceptingSPForEndpoint(String path);

    /**
     * @return the names of the security providers endpoints accept by default
     */
    String[] getDefaultAcceptingSecurityProviders();

    /** The security providers of the server's settings. */
    org.ixretia.wasp.admin.security.SecurityProviderInfo[] getSecurityProviders();
}
