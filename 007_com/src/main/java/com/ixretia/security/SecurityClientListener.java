/*
 * Applies security settings when a client is looked up: the first lookup per loaded class
 * authenticates the application from the wasp.username, wasp.password and wasp.securityMechanism
 * properties, and every lookup sets an initiating provider on the client. The provider name comes
 * from the client's ServiceConfig, else from the application-wide setting; "no" means none. The
 * set flag and cached Class objects are static, shared by all instances.
 */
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

/** It sets username, password and authentication mechanism from 
 * Java system properties on the first invocation. It sets initiating
 * provider at every invocation.
 *
 */
public class SecurityClientListener implements ServiceClientListener {
    private static final Category log = Category.getCategory("com.ixretia.security.SecurityClientListerner");

    /**
     * Becomes true once credential setup returns, even without a username, so properties are read
     * at most once; if setup throws, it stays false and the next lookup retries.
     */
    private static boolean set = false;


    public void onLookup(ServiceClient serviceClient) throws LookupException {
        if (!set) {
            // The flag is checked again under a lock on this class's Class object so concurrent
            // first lookups run setup only once.
            synchronized (securityClientListenerClass == null ? 
                                                 (securityClientListenerClass = loadClass("com.ixretia.security.SecurityClientListener")) : 
                                                 securityClientListenerClass) {
                if (!set) {
                    setCredentialsFromProperties();
                    set = true;
                }
            }
        }
        setInititiatingProvider(serviceClient);
    }

    private void setInititiatingProvider(ServiceClient serviceClient) throws LookupException {
        ServiceConfig config = null;   
        Configurable cfg = serviceClient.getConfigurable();
        if (cfg != null) {
            config = (ServiceConfig)cfg.narrow(serviceConfigClass == null ? 
                                                (serviceConfigClass = loadClass("com.garnetor.wasp.client.config.ServiceConfig")) : 
                                                serviceConfigClass);
        }

        String providerName = null;
        // Any exception here leaves providerName null, so the application-level setting is tried
        // next.
        try {
            // define security provider on client side (if exist)
            providerName = config.getSecurityProvider(); 
        } catch (Exception e) {}
        if (providerName == null) {
            // define security provider on application level, the value "no" means no provider is used
            try {
                // A null client asks for the application-level provider; a Throwable leaves no
                // provider.
                providerName = WaspSecurity.getInitiatingProvider((ServiceClient) null);
            } catch (Throwable t) {}
        }                    
        // A client value of "no" is not null, so the application setting is skipped and no
        // provider is set.
        if (providerName != null && !providerName.equals("no")) {
            try {
                WaspSecurity.setInitiatingProvider(serviceClient, providerName);
            } catch (NoSuchProviderException e) {
                throw new LookupException("Error setting initiating security provider. Provider not found: " + providerName);
            }
        }
    }

    private static void setCredentialsFromProperties() {
        String username = System.getProperty("wasp.username");
        if (username != null && username.length() != 0) {
            // Credentials already set for the application win; the properties do not overwrite
            // them.
            if (WaspSecurity.isAppCredentialsSet()) {
                return;
            }

            String psw = System.getProperty("wasp.password");
            String sm = System.getProperty("wasp.securityMechanism");
            try {
                SecurityHelper.authenticateClient(username, psw, sm);
            } catch (NoSuchProviderException e) {
                // This unchecked exception escapes onLookup and leaves the set flag false.
                throw new RuntimeException("Security mechanism specified by Java system property wasp.securityMechanism doesn't exist. It's value is: '" + sm + "'.");
            }
        }
    }

    /**
     * Resolves a class by name for the lazily filled static Class fields, turning a missing class
     * into NoClassDefFoundError.
     */
    static Class loadClass(String clsName) {
        try {
            return Class.forName(clsName);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    static Class securityClientListenerClass;
    static Class serviceConfigClass;
}
