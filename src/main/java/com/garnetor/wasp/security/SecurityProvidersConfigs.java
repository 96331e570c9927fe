/*
 * Configuration view of security provider preferences: an array of entries, each with a name and a
 * local name, plus a factory for new entries.
 */
package com.garnetor.wasp.security;

public interface SecurityProvidersConfigs {

    public static interface ProviderConfigBase {
        public String getName();

        public void setName(String name);

        public String getLocalName();

        public void setLocalName(String name);
    }

    public ProviderConfigBase[] getSecurityProviderPreferences();

    public void setSecurityProviderPreferences(ProviderConfigBase[] preferences);

    public ProviderConfigBase newSecurityProviderPreferences();
}
