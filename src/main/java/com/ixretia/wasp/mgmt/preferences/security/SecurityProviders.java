package com.ixretia.wasp.mgmt.preferences.security;

import com.garnetor.wasp.config.SecurityModuleConfig;

/**
 * The server preferences group "SecurityProviders" (<securityPreferences name="main">): the providers, the
 * initiating provider of clients and the accepting providers of endpoints.
 */
public interface SecurityProviders {

    public SecurityModuleConfig.SecurityProvider[] getSecurityProviders();

    public void setSecurityProviders(SecurityModuleConfig.SecurityProvider[] providers);

    public SecurityModuleConfig.SecurityProvider newSecurityProvider();

    public String getInitiatingSecurityProvider();

    public void setInitiatingSecurityProvider(String provider);

    public String[] getAcceptingSecurityProviders();

    public void setAcceptingSecurityProviders(String[] providers);
}
