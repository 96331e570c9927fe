// Stand-in for the server core's settings of a service endpoint: <ServiceBinding name="path"> in wasp/conf.
package com.garnetor.wasp.server.config;

public interface ServiceBindingConfig {
    String getName();

    /** True when the endpoint's requests and responses go to its debug file (DebugInterceptor). */
    boolean isDebug();

    void setDebug(boolean debug);

    /** The security provider of the endpoint's own calls ("no" for none), or null for the default. */
    String getInitiatingSecurityProvider();

    /** The security providers that the endpoint accepts calls through, or none for the default. */
    String[] getAcceptingSecurityProviders();

    IdentityAssociation[] getIdentityAssociations();

    boolean isAuthorizationRequired();

    /** An identity the endpoint runs its own calls under. */
    interface IdentityAssociation {
        String getProviderName();

        String getIdentityName();

        byte[] getPassword();
    }
}
