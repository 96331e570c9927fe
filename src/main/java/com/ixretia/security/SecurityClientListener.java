package com.ixretia.security;

import com.garnetor.debug.Category;
import com.garnetor.wasp.client.config.ServiceConfig;

import java.security.NoSuchProviderException;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.SecurityHelper;
import org.garnetor.wasp.WaspSecurity;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.ServiceClient;
import org.ixretia.wasp.webservice.ServiceClientListener;

public class SecurityClientListener implements ServiceClientListener {

    private static final Category log = Category.getCategory("com.ixretia.security.SecurityClientListerner");

    private static boolean set = false;

    public void onLookup(ServiceClient serviceClient) throws LookupException {

        if (!set) {
            // Credentials are global, so they are read from system properties only once for all
            // clients. The flag becomes true even when no username is set, so properties set later
            // are not read.
            synchronized (SecurityClientListener.class) {
                if (!set) {
                    // If this throws, the flag stays false and the next lookup tries again.
                    setCredentialsFromProperties();
                    set = true;
                }
            }
        }

        // Unlike credentials, the provider is set on every lookup, for each client.
        setInititiatingProvider(serviceClient);
    }

    /**
     * Sets the initiating security provider of a ServiceClient as follows.
     * <ul>
     * <li>If the <TT>serviceClient</TT>'s configurable exists then the
     * configuration property <TT>securityProvider</TT> is used.</li>
     * <li>Otherwise if there is a global, default setting in
     * <TT>WaspSecurity</TT> then it is used.</li>
     * </ul>
     */
    private void setInititiatingProvider(ServiceClient serviceClient) throws LookupException {

        // get the provider name from serviceConfig, if it does not have one
        // get it from the default WaspSecurity setting

        Configurable cfg = serviceClient.getConfigurable();
        ServiceConfig config = null;
        if (cfg != null) {
            config = (ServiceConfig) cfg.narrow(ServiceConfig.class);
        }

        String providerName = null;
        try {
            // Without a configurable, config is null and the resulting exception is swallowed,
            // falling back to the global default.
            providerName = config.getSecurityProvider();
        } catch (Exception e) {
            // ignore
        }
        if (providerName == null) {
            try {
                // A null client asks for the global default. Any failure leaves providerName null,
                // so no provider is set.
                providerName = WaspSecurity.getInitiatingProvider((ServiceClient) null);
            } catch (Throwable e) {
                // ignore
            }
        }
        // "no" means that no initiating provider is set
        if (providerName != null && !providerName.equals("no")) {
            try {
                WaspSecurity.setInitiatingProvider(serviceClient, providerName);
            } catch (NoSuchProviderException e) {
                throw new LookupException("Error setting initiating security provider. Provider not found: " + providerName);
            }
        }
    }

    /**
     * Sets global credentials from Java system properties.
     * <ul>
     * <li><TT>wasp.username</TT> - required to perform authentication.</li>
     * <li><TT>wasp.password</TT> - password of the user.</li>
     * <li><TT>wasp.securityMechanism</TT> - name of the security mechanism.</li>
     * </ul>
     * @throws RuntimeException if requested security mechanism with name
     * set in <TT>wasp.securityMechanism</TT> does not exist.
     */
    private static void setCredentialsFromProperties() {

        // Get username and password properties from system properties
        String userName = System.getProperty("wasp.username");

        if (userName == null || userName.length() == 0) {
            return;// nothing to do
        }

        // Credentials already set by the application take precedence over the properties.
        if (WaspSecurity.isAppCredentialsSet()) {
            return;// nothing to do
        }

        String password = System.getProperty("wasp.password");
        String secMechanism = System.getProperty("wasp.securityMechanism");
        try {
            // Password and mechanism are passed as read and may be null.
            SecurityHelper.authenticateClient(userName, password, secMechanism);
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException("Security mechanism specified by "
            +"Java system property wasp.securityMechanism doesn't exist. It's value is: '"+secMechanism+"'.");
        }
    }
}
