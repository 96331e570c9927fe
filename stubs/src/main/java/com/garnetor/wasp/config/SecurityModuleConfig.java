// Stand-in for the security core's server-wide settings (<securityPreferences name="main">).
package com.garnetor.wasp.config;

public interface SecurityModuleConfig {
    String[] getAcceptingSecurityProviders();

    String getInitiatingSecurityProvider();
}
