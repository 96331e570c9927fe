package com.garnetor.wasp.config;

/**
 * The security settings of the server and its clients: <securityPreferences name="main"> in wasp/conf,
 * the providers (name and class) and the default initiating and accepting providers.
 */
public interface SecurityModuleConfig {

    public static interface SecurityProvider {
        public String getProviderName();

        public String getProviderClass();
    }

    public SecurityProvider[] getSecurityProviders();

    public String getInitiatingSecurityProvider();

    public String[] getAcceptingSecurityProviders();

    /** Settings of the security core (<properties><name>..</name><value>..</value></properties>), over its class-path defaults. */
    public Property[] getProperties();
}
