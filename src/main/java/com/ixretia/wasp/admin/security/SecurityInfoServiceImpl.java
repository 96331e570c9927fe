/*
 * Reports which security providers a server accepts, either for one endpoint found by its path or
 * as the defaults of the main security preferences, and lists the configured providers. A missing
 * endpoint, configuration or provider array gives an empty array rather than null.
 */
package com.ixretia.wasp.admin.security;

import com.garnetor.wasp.config.SecurityModuleConfig;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.WaspSecurity;
import org.ixretia.wasp.admin.SecurityInfoService;
import org.ixretia.wasp.admin.security.SecurityProviderInfo;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceEndpoint;

/**
 * The security providers a server's endpoints accept: those set on the endpoint, and the default ones of the
 * security preferences (<securityPreferences name="main">); "no" stands for none.
 */
public class SecurityInfoServiceImpl implements SecurityInfoService {

    public String[] getAcceptingSPForEndpoint(String path) {
        ServiceEndpoint endpoint = Registry.getServiceEndpoint(path);
        // An unknown path leaves the endpoint null and so gives an empty array.
        String[] providers = endpoint == null ? null : WaspSecurity.getAcceptingProviders(endpoint.getContext());
        return providers == null ? new String[0] : withoutNo(providers);
    }

    public String[] getDefaultAcceptingSecurityProviders() {
        Configurable c = Configurator.getConfigurable("securityPreferences", "main");
        String[] providers = c == null ? null : ((SecurityModuleConfig) c.narrow(SecurityModuleConfig.class)).getAcceptingSecurityProviders();
        return providers == null ? new String[0] : withoutNo(providers);
    }

    /** The providers named by <securityPreferences name="main"><securityProviders>. */
    public SecurityProviderInfo[] getSecurityProviders() {
        Configurable c = Configurator.getConfigurable("securityPreferences", "main");
        SecurityModuleConfig.SecurityProvider[] providers = c == null ? null
            : ((SecurityModuleConfig) c.narrow(SecurityModuleConfig.class)).getSecurityProviders();
        // The loop runs up to ret.length, which is zero when there is no configuration, so
        // providers is never indexed while it is null.
        SecurityProviderInfo[] ret = new SecurityProviderInfo[providers == null ? 0 : providers.length];
        for (int i = 0; i < ret.length; i++) ret[i] = new SecurityProviderInfo(providers[i].getProviderName());
        return ret;
    }

    private static String[] withoutNo(String[] providers) {
        java.util.List ret = new java.util.ArrayList();
        for (int i = 0; i < providers.length; i++)
            if (providers[i] != null && providers[i].length() > 0 && !"no".equals(providers[i])) ret.add(providers[i]);
        return (String[]) ret.toArray(new String[0]);
    }
}
