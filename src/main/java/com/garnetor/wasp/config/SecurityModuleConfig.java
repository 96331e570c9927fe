package com.garnetor.wasp.config;

/**
 * The security settings of the server and its clients: <securityPreferences name="main"> in wasp/conf,
 * the providers (name and class) and the default initiating and accepting providers.
 */
public interface SecurityModuleConfig {

    public static interface SecurityProvider {
        public String getProviderName();

        public void setProviderName(String providerName);

        public String getProviderClass();

        public void setProviderClass(String providerClass);
    }

    /** A serializer of user properties of the protected store: its name and settings. */
    public static interface PropertySerializer {
        public String getSerializerName();

        public void setSerializerName(String serializerName);

        public String getProviderClass();

        public void setProviderClass(String providerClass);

        public Property[] getProperties();

        public void setProperties(Property[] properties);

        public Property newProperty();
    }

    /** The protected store's parameters (<PStoreInitParams>): its password and sources, its property serializers. */
    public static interface PStoreInitParams {
        public Property[] getProperties();

        public void setProperties(Property[] properties);

        public Property newProperty();

        public PropertySerializer[] getPropertySerializers();

        public void setPropertySerializers(PropertySerializer[] serializers);

        public PropertySerializer newPropertySerializer();
    }

    public PStoreInitParams getPStoreInitParams();

    public void setPStoreInitParams(PStoreInitParams params);

    public SecurityProvider[] getSecurityProviders();

    public String getInitiatingSecurityProvider();

    public String[] getAcceptingSecurityProviders();

    /** Settings of the security core (<properties><name>..</name><value>..</value></properties>), over its class-path defaults. */
    public Property[] getProperties();
}
