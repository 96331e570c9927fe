/*
 * Keeps client-side security state: a shared credential array, per-thread credential arrays, and a
 * registry of named client security providers, of which one may be current. The constructor reads
 * provider names and class names from the securityPreferences/main configuration, fills the
 * registry and activates the configured initiating provider. Provider instances are created by
 * reflection when a lookup first needs them. Switching providers calls unsetCurrent on the old
 * instance before setCurrent on the new one. getCredentials returns a thread's own credentials
 * when it has set any, otherwise the shared ones.
 */
package com.garnetor.wasp.security.client;

import com.garnetor.debug.Category;
import com.garnetor.wasp.config.SecurityModuleConfig;

import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.security.Credentials;
import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.security.client.Current;
import org.garnetor.security.spi.ClientSecurityProvider;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;

/**
 * The implementation of Current
 */
public class CurrentImpl extends Current {

    private static final Category dbg =
            Category.getCategory("security.client");

    /**
     * Shared by all threads; null until the first setCredentials call and again after
     * resetCredentials, and each set call appends rather than replaces.
     */
    private Credentials[] creds;
    /**
     * Holds a Credentials[] per thread; getCredentials checks it before creds, so a thread with
     * its own credentials never sees the shared ones.
     */
    private ThreadLocal threadCreds = new ThreadLocal();
    /**
     * Receives setCurrent/unsetCurrent and backs the no-argument getAuthenticator; null when none
     * is configured or after setCurrentProvider(null).
     */
    private Provider currentProvider;
    /**
     * Filled by the constructor in the map's iteration order and extended at the end by
     * registerProvider; stays null when nothing was configured or registered.
     */
    private String[] providerNames;
    private HashMap providers = new HashMap(11, (float)0.75);

    public CurrentImpl() {

        Configurator configurator =
                (Configurator)Context.getInstance("org.garnetor.config.Configurator");
        Configurable configurable = Configurator.getConfigurable(
                "securityPreferences", "main");
        // With no configuration the object stays empty: providerNames and currentProvider remain
        // null, so getProviders returns null and getCurrentProvider throws.
        if (configurable == null) {
            dbg.warn("Cannot find security module configuration, " +
                    "no default security providers will be available");
            return;
        }
        SecurityModuleConfig config =
                (SecurityModuleConfig)configurable.narrow(SecurityModuleConfig.class);

        SecurityModuleConfig.SecurityProvider[] providers =
                config.getSecurityProviders();
        if (providers == null || providers.length == 0) {
            dbg.warn("No security providers configured");
            return;
        }

        for (int i = 0; i < providers.length; i++) {
            Provider p = new Provider(providers[i].getProviderName(),
                    providers[i].getProviderClass());
            // Keyed by name, so a repeated name replaces the earlier entry; configured providers
            // A, B, A give two entries, with A mapped to the last class given.
            this.providers.put(p.name, p);
        }
        // Sized by distinct names, and filled in HashMap iteration order, which need not match the
        // configuration order.
        providerNames = new String[this.providers.size()];
        Iterator keys = this.providers.keySet().iterator();
        for (int i = 0; keys.hasNext(); i++) providerNames[i] = (String)keys.next();

        //set current provider
        String providerName = config.getInitiatingSecurityProvider();
        if (providerName != null) {
            currentProvider = (Provider)this.providers.get(providerName);
            // An unknown initiating name only logs, leaving currentProvider null.
            if (currentProvider == null) dbg.warn("Invalid name of the default provider: " + providerName);
            else {
                try {
                    // Creating the instance here makes a bad class name fail construction with a
                    // RuntimeWrappedException instead of failing on first use.
                    currentProvider.getInstance().setCurrent(null);
                } catch (NoSuchProviderException e) {
                    throw new RuntimeWrappedException(e);
                }
            }
        } else {
            dbg.info("No default security provider configured");
        }
    }


    /**
     *  Sets credentials to be used for outgoing calls.
     *
     * @param newCreds   credentials
     *
     * @see #resetCredentials
     * @see #getCredentials
     */
    public void setCredentials(Credentials[] newCreds) {

        if (newCreds == null || newCreds.length == 0)
            throw new IllegalArgumentException("New credentials cannot be null or empty.");

        // The first call keeps the caller's array itself; later calls build a new array with the
        // old entries first, e.g. 2 existing plus 1 new give 3, the new one at index 2.
        if (creds == null) creds = newCreds;
        else {
            Credentials[] tmp = new Credentials[creds.length + newCreds.length];
            System.arraycopy(creds, 0, tmp, 0, creds.length);
            System.arraycopy(newCreds, 0, tmp, creds.length, newCreds.length);
            creds = tmp;
        }

    }

    /**
     * @see org.garnetor.security.client.Current#setCredentials(org.garnetor.security.Credentials[], java.util.Map)
     *
     * The parameters are not used; the credentials are added as in setCredentials(Credentials[]).
     */
    public void setCredentials(Credentials[] newCreds, Map parameters) {

        if (newCreds == null || newCreds.length == 0)
            throw new IllegalArgumentException("New credentials cannot be null or empty.");

        if (creds == null) creds = newCreds;
        else {
            Credentials[] tmp = new Credentials[creds.length + newCreds.length];
            System.arraycopy(creds, 0, tmp, 0, creds.length);
            System.arraycopy(newCreds, 0, tmp, creds.length, newCreds.length);
            creds = tmp;
        }
    }

    /**
     * Appends to this thread's credentials the way setCredentials does for the shared ones;
     * passing null clears them, and the first non-null array is stored as given.
     */
    public void setCurrentThreadCredentials(Credentials[] creds) {
        Credentials[] current = (Credentials[])threadCreds.get();
        if (current == null || creds == null) {
            threadCreds.set(creds);
            return;
        }
        Credentials[] tmp = new Credentials[current.length + creds.length];
        System.arraycopy(current, 0, tmp, 0, current.length);
        System.arraycopy(creds, 0, tmp, current.length, creds.length);
        threadCreds.set(tmp);
    }

    /**
     *  Returns credentials to be used for outgoing calls.
     *
     * @return the <code>Credentials</code> to be used for outgoing calls.
     *
     * @see #setCredentials
     * @see #resetCredentials
     */
    public Credentials[] getCredentials() {
        Credentials[] retval = (Credentials[])threadCreds.get();
        if (retval == null)
            retval = creds;
        return retval;
    }

    /**
     * Return the authenticator of the given provider.
     *
     * @param provider name of the provider
     *
     * @return the authenticator of the provider
     */
     public PrincipalAuthenticator getAuthenticator(String provider) throws NoSuchProviderException {
        Provider p = (Provider)providers.get(provider);
        if (p == null) throw new NoSuchProviderException("Security provider " +
                provider + " not found");
        // The provider instance is created on first use, so this can also fail with
        // NoSuchProviderException when its class cannot be loaded.
        return p.getInstance().getAuthenticator();
    }

    /**
     * @see org.garnetor.security.client.Current#getAuthenticator()
     */
    public PrincipalAuthenticator getAuthenticator() {
        try {
            // This RuntimeException is not a NoSuchProviderException, so it passes the catch
            // unwrapped; only a failed instance creation is wrapped.
            if (currentProvider == null) throw new RuntimeException("No default provider configured");
            return currentProvider.getInstance().getAuthenticator();
        } catch (NoSuchProviderException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * Reset credentials for outgoing calls set by <code>setCredentials</code>
     * and the contexts of the current provider.
     *
     * @see #setCredentials(Credentials[])
     * @see #getCredentials
     */
    public void resetCredentials() {
        // Clears only the shared credentials; those set through setCurrentThreadCredentials stay
        // in place.
        creds = null;
        if (currentProvider != null) {
            try {
                currentProvider.getInstance().resetContexts(null);
            } catch (Exception e) {
                throw new RuntimeWrappedException(e);
            }
        }
    }


    /**
     * Get all the providers
     * @return array of provider names
     */
    public String[] getProviders() {
        // Returns the internal array itself.
        return providerNames;
    }

    /**
     * Register provider
     * @param name provider name
     * @param implClassName class name
     */
    public void registerProvider(String name, String implClassName) {
        // The duplicate check runs before either structure changes, so providerNames and the map
        // keep the same names.
        if (providers.containsKey(name)) throw new RuntimeException("Provider " +
                name + " already registered");
        // One slot larger than before, e.g. 3 names become 4 with the new name last; a first
        // registration on an empty object gives a one-element array.
        String[] tmp = new String[providerNames == null ? 1 : providerNames.length + 1];
        if (providerNames != null) System.arraycopy(providerNames, 0, tmp, 0, providerNames.length);
        tmp[tmp.length - 1] = name;
        providerNames = tmp;
        // The class is not loaded here; a bad class name surfaces on the first getInstance call.
        providers.put(name, new Provider(name, implClassName));
    }

    /**
     * Get the properties of a provider
     * @param name name of the provider
     * @return the properties of the provider
     */
    public Properties getProviderProperties(String name) throws NoSuchProviderException {
        Provider p = (Provider)providers.get(name);
        if (p == null)
            throw new NoSuchProviderException("Provider " + name + " cannot be found");
        return p.getInstance().getProperties();
    }

    /**
     * Return current provider name
     */
    public String getCurrentProvider() {
        if (currentProvider == null) throw new RuntimeException("No default provider configured");
        return currentProvider.name;
    }

    /**
     * Sets the current provider; <code>null</code> unsets it
     */
    public void setCurrentProvider(String name) throws NoSuchProviderException {
        Provider p = null;
        if (name != null) {
            // The name is resolved before anything changes, so an unknown name leaves the current
            // provider untouched.
            p = (Provider)providers.get(name);
            if (p == null) throw new NoSuchProviderException("Provider " + name +
                    " not found");
        }
        // The old provider is unset before the new one is set, even when the same name is passed
        // again, so reselecting cycles it through unsetCurrent and setCurrent.
        if (currentProvider != null) currentProvider.getInstance().unsetCurrent(null);
        currentProvider = p;
        if (currentProvider != null) currentProvider.getInstance().setCurrent(null);
    }

    public void setCurrentProvider(String name, Map parameters) throws NoSuchProviderException {
        Provider p = null;
        if (name != null) {
            p = (Provider)providers.get(name);
            if (p == null) throw new NoSuchProviderException("Provider " + name +
                    " not found");
        }
        // Same order as setCurrentProvider(String), passing the caller's parameters to both
        // unsetCurrent and setCurrent.
        if (currentProvider != null) currentProvider.getInstance().unsetCurrent(parameters);
        currentProvider = p;
        if (currentProvider != null) currentProvider.getInstance().setCurrent(parameters);
    }

    public ClientSecurityProvider getProvider(String name) throws NoSuchProviderException {
        Provider p = (Provider)providers.get(name);
        if (p == null) throw new NoSuchProviderException("Provider " + name +
                " not found");
        return p.getInstance();
    }

    private static class Provider {

        String name;
        String className;
        /**
         * Volatile so the unlocked null check in getInstance sees a fully published instance.
         */
        volatile ClientSecurityProvider instance;

        Provider(String name, String className) {
            this.name = name;
            this.className = className;
        }

        /**
         * Double-checked creation: the unlocked check keeps later calls lock-free, and the recheck
         * under the lock stops two threads from creating two instances. Any reflection failure,
         * including a class that is not a ClientSecurityProvider, becomes a
         * NoSuchProviderException carrying only the original message, and instance stays null so
         * the next call tries again.
         */
        ClientSecurityProvider getInstance() throws NoSuchProviderException {
            if (instance == null) {
                synchronized (this) {
                    if (instance != null) return instance;
                    try {
                        Class clazz = Class.forName(className);
                        instance = (ClientSecurityProvider)clazz.newInstance();
                    } catch (Exception e) {
                        throw new NoSuchProviderException(e.getMessage());
                    }
                }
            }
            return instance;
        }
    }
}
