// Stand-in for the server core's settings of a service endpoint: <ServiceBinding name="path"> in wasp/conf.
package com.garnetor.wasp.server.config;

public interface ServiceBindingConfig {
    String getName();

    /** True when the endpoint's requests and responses go to its debug file (DebugInterceptor). */
    boolean isDebug();

    void setDebug(boolean debug);

    /** The name of the <InterceptorChain> entry of the endpoint's transport interceptors. */
    void setTransportInterceptors(String chainName);

    boolean isPolymorphismEnabled();

    void setPolymorphismEnabled(boolean enabled);

    String getServiceClassRef();

    boolean isAuthorizationRequired();

    void setAuthorizationRequired(boolean required);

    String getInitiatingSecurityProvider();

    void setInitiatingSecurityProvider(String provider);

    String[] getAcceptingSecurityProviders();

    void setAcceptingSecurityProviders(String[] providers);

    IdentityAssociation[] getIdentityAssociations();

    void setIdentityAssociations(IdentityAssociation[] associations);

    IdentityAssociation newIdentityAssociation();

    /** The XML protocol of the endpoint ("soap11", "soap12"), or null for the server's default ones. */
    String getProtocol();

    /** The id of the fault serialization of the endpoint's XML services, or null. */
    String getFaultSerialization();

    String getEncodingID();

    String getEncodingURI();

    String getSerializationID();

    boolean isMultirefs();

    boolean isAutomaticallyInstantiated();

    /** "true" or "false", or null. */
    String getNamespaceOptimization();

    /** The prefix of the reply envelopes, or null. */
    String getEnvelopePrefix();

    /** The classes of the endpoint's header processors (run on its requests and replies). */
    String[] getHeaderProcessors();

    /** The identity the endpoint acts under for a security provider. */
    interface IdentityAssociation {
        String getProviderName();

        void setProviderName(String name);

        String getIdentityName();

        void setIdentityName(String name);

        byte[] getPassword();

        void setPassword(byte[] password);
    }
}
