package com.ixretia.wasp.management.console.web.task.serverpreferences.wrappers;

/**
 * The security providers preferences as the preferences editor shows them: each provider with its accepting
 * flag, and the initiating provider chosen from a list.
 */
public interface WrappedSecurityProviders {

    public static interface SecurityProvider {
        public String getProviderName();

        public void setProviderName(String providerName);

        public String getProviderClass();

        public void setProviderClass(String providerClass);

        public boolean getAccepting();

        public void setAccepting(boolean accepting);
    }

    public SecurityProvider[] getSecurityProviders();

    public void setSecurityProviders(SecurityProvider[] providers);

    public SecurityProvider newSecurityProvider();

    public String getInitiatingSecurityProvider();

    public void setInitiatingSecurityProvider(String provider);

    public String[] listInitiatingSecurityProvider();
}
