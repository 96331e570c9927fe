/*
 * Manages the security settings of single service endpoints: whether authorization is required,
 * identity associations (server credentials per provider), the initiating provider and the list of
 * accepting providers. Most methods first find the endpoint's stored binding settings, the GET
 * binding when transportMethod is 4 and the POST binding otherwise, and the running endpoint
 * through getRTServiceEndpoint. They then change the stored settings and push the new value into
 * the running endpoint's context through WaspSecurity. Only setAuthorizationRequired,
 * setInitiatingSecurityProvider and setAcceptingSecurityProviders call configurator.flush(). The
 * class is a lazily created singleton, and its endpoint preference methods pass straight to
 * ServerPreferencesImpl.
 */
package com.ixretia.wasp.mgmt;

import com.garnetor.debug.Category;
import com.garnetor.wasp.config.SecurityModuleConfig;
import com.garnetor.wasp.server.config.ServiceBindingConfig;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchProviderException;
import java.util.HashMap;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.security.Credentials;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspSecurity;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.IdentityAssociationImpl;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.mgmt.ServiceSecurity;
import org.ixretia.wasp.mgmt.preferences.PrefsMetadata;
import org.ixretia.wasp.webservice.ServiceEndpointContext;
import org.w3c.dom.Element;

public class ServiceSecurityImpl extends MgmtService implements ServiceSecurity {
    /**
     * Used to log provider lookup failures, both those that are rethrown as AdminServiceException
     * and those in getCredentials that are only logged.
     */
    private static final Category cat = Category.getCategory("com.ixretia.wasp.admin.security.ServiceSecurityImpl");

    /**
     * Maps a provider name to whether it may be combined with others in an accepting list.
     * checkAcceptingProviders allows at most one FALSE entry per list, and names missing from the
     * map are never restricted.
     */
    private final static HashMap WASP_SEC_PROVIDERS = new HashMap(11);

    static {
        WASP_SEC_PROVIDERS.put("HttpBasic", Boolean.FALSE);
        WASP_SEC_PROVIDERS.put("HttpDigest", Boolean.FALSE);
        WASP_SEC_PROVIDERS.put("SPKM", Boolean.FALSE);
        // SSL is the only entry marked combinable, so it may appear next to any one of the FALSE
        // providers.
        WASP_SEC_PROVIDERS.put("SSL", Boolean.TRUE);
        WASP_SEC_PROVIDERS.put("no", Boolean.FALSE);
    }

    /**
     * Returned when the stored accepting list is just "no", so callers can tell "explicitly none"
     * (empty array) from "not set" (null).
     */
    private final static String[] EMPTY_STRINGS = new String[0];

    /**
     * Created on the first getInstance call and reused afterwards; the private constructor leaves
     * getInstance as the only way to get it.
     */
    private static ServiceSecurityImpl instance;

    /**
     * Returns an instance of ServiceSecurityImpl.
     */
    public static ServiceSecurityImpl getInstance() {
        // The class lock makes the null check and the creation one step, so two threads calling
        // first at the same time still share one instance.
        synchronized (ServiceSecurityImpl.class) {
            if (instance == null) {
                instance = new ServiceSecurityImpl();
            }

            return instance;
        }
    }

    /**
     * Checks that, if there is more than 1 provider, at most one of them is a provider
     * that cannot be combined with others.
     */
    private void checkAcceptingProviders(String[] providers) throws AdminServiceException {
        // Null or empty lists pass; in setAcceptingSecurityProviders such a list later makes
        // activation fall back to the global preferences.
        if (providers == null || providers.length == 0) {
            return;
        }

        // a single provider is always allowed
        if (providers.length == 1) {
            return;
        }

        // Turns false at the first non-combinable name, and a second one throws. Example:
        // {"SSL","HttpBasic"} passes, {"HttpBasic","SPKM"} throws at SPKM, and {"no","HttpDigest"}
        // throws too because "no" is mapped to FALSE.
        boolean canCombine = true;
        for (int i = 0; i < providers.length; i++) {
            Object obj = WASP_SEC_PROVIDERS.get(providers[i]);
            if (obj != null && ((Boolean) obj).booleanValue() == false) {
                if (canCombine == false) {
                    throw new AdminServiceException(
                            "Disallowed combination of accepting security providers!");
                }
                canCombine = false;
            }
        }
    }

    /**
     * Notifies the service endpoint about the new set of accepting security providers.
     */
    void activateAcceptingProviders(ServiceEndpoint serviceEndpoint,
                                            String[] newProviderNames) throws AdminServiceException {
        try {
            // if no providers are given, takes them from the security preferences
            if (newProviderNames == null || newProviderNames.length == 0) {
                Configurator configurator = (Configurator) Context
                        .getInstance(Configurator.class.getName());
                // Reads the global "securityPreferences"/"main" settings, which apply when the
                // endpoint itself names no accepting providers.
                Configurable conf = Configurator.getConfigurable("securityPreferences", "main");
                SecurityModuleConfig secConf = (SecurityModuleConfig) conf
                        .narrow(SecurityModuleConfig.class);
                newProviderNames = secConf.getAcceptingSecurityProviders();
                // A global list that is empty or starts with "no" becomes null, which is handed to
                // WaspSecurity as "no accepting providers".
                if (newProviderNames != null
                        && (newProviderNames.length == 0 || newProviderNames[0].equals("no"))) {
                    newProviderNames = null;
                }
            } else {
                // Only the first element is checked, so a list starting with "no" clears the whole
                // list and any names after it are ignored.
                if (newProviderNames[0].equals("no")) {
                    newProviderNames = null;
                }
            }

            org.ixretia.wasp.webservice.ServiceEndpoint endpoint = getRTServiceEndpoint(serviceEndpoint);
            if (endpoint == null) {
                throw new AdminServiceException("Unable to find service endpoint " + serviceEndpoint);
            }

            ServiceEndpointContext serviceEndpointContext = endpoint.getContext();
            // Throws NoSuchProviderException when WaspSecurity does not know one of the names; the
            // catch below turns that into AdminServiceException.
            WaspSecurity.setAcceptingProviders(serviceEndpointContext, newProviderNames);
        } catch (NoSuchProviderException e) {
            // Joins the names for the message, e.g. {"SSL","HttpBasic"} gives "SSL, HttpBasic".
            StringBuffer provs = new StringBuffer();
            if (newProviderNames.length > 0) {
                provs.append(newProviderNames[0]);
            }
            for (int i = 1; i < newProviderNames.length; i++) {
                provs.append(", ").append(newProviderNames[i]);
            }
            cat.error("No such provider, one of '" + provs + "' is not available", e);
            throw new AdminServiceException("No such provider, one of '" + provs + "' is not available", e);
        }
    }

    /**
     * Notifies the service endpoint about the new INITIATING security provider.
     */
    private void activateInitiatingProvider(ServiceEndpoint serviceEndpoint,
                                            String providerName) throws AdminServiceException {
        try {
            // if no provider is given, takes it from the security preferences
            if (providerName == null) {
                Configurator configurator = (Configurator) Context
                        .getInstance(Configurator.class.getName());
                Configurable conf = Configurator.getConfigurable("securityPreferences", "main");
                SecurityModuleConfig secConf = (SecurityModuleConfig) conf
                        .narrow(SecurityModuleConfig.class);
                // A null argument means the endpoint names no initiating provider, so the global
                // preference value is used instead.
                providerName = secConf.getInitiatingSecurityProvider();
                if (providerName != null && providerName.equals("no")) {
                    providerName = null;
                }
            } else {
                // "no" is stored as given by the callers but is handed to WaspSecurity as null,
                // meaning no initiating provider.
                if (providerName.equals("no")) {
                    providerName = null;
                }
            }

            org.ixretia.wasp.webservice.ServiceEndpoint endpoint = getRTServiceEndpoint(serviceEndpoint);
            if (endpoint == null) {
                throw new AdminServiceException("Unable to find service endpoint " + serviceEndpoint);
            }

            ServiceEndpointContext serviceEndpointContext = endpoint.getContext();
            WaspSecurity.setInitiatingProvider(serviceEndpointContext, providerName);
        } catch (NoSuchProviderException e) {
            cat.error("No such provider'" + providerName + "'", e);
            throw new AdminServiceException("No such provider'" + providerName + "'", e);
        }
    }

    /**
     * Notifies the service endpoint about the new set of identity associations.
     */
    private void activateIdentityAssociations(ServiceEndpoint serviceEndpoint,
                                              ServiceBindingConfig.IdentityAssociation[] iassocs) throws AdminServiceException {
        // wraps iassocs into the Credentials array
        Credentials[] toSet = getCredentials(iassocs);
        // getCredentials fills a slot only after a successful lookup and stops at the first
        // unknown provider, so the first null slot is the entry whose provider name is reported
        // here.
        for (int i = 0; toSet != null && i < toSet.length; i++) {
            if (toSet[i] == null) {
                throw new AdminServiceException("There is no authentication provider named "
                        + iassocs[i].getProviderName());
            }
        }

        // The credential check runs first, so an unknown provider is reported even when the
        // endpoint cannot be found.
        org.ixretia.wasp.webservice.ServiceEndpoint endpoint = getRTServiceEndpoint(serviceEndpoint);
        if (endpoint == null) {
            throw new AdminServiceException("Unable to find service endpoint " + serviceEndpoint);
        }

        ServiceEndpointContext serviceEndpointContext = endpoint.getContext();
        // Existing credentials are cleared before any are set; when the list is null or empty, for
        // example after removing the last association, nothing is set again.
        WaspSecurity.resetCredentials();

        if (toSet != null && toSet.length > 0) {
            WaspSecurity.setCredentials(serviceEndpointContext, toSet);
        }
    }

    /**
     * Returns an array of the provider specific credentials.
     * 
     * @param iassocs An array of the identity associations.
     */
    private Credentials[] getCredentials(ServiceBindingConfig.IdentityAssociation[] iassocs) {
        // Null in gives null out, which activateIdentityAssociations treats as no credentials to
        // set.
        if (iassocs == null) return null;

        Credentials result[] = new Credentials[iassocs.length];
        String providerName = null;
        try {
            for (int i = 0; i < iassocs.length; i++) {
                ServiceBindingConfig.IdentityAssociation iassoc = iassocs[i];
                providerName = iassoc.getProviderName();
                // The stored password bytes are decoded as UTF-8 before being passed on as a
                // string.
                String password = new String(iassoc.getPassword(), "UTF-8");
                // Each slot lines up with iassocs by index, which activateIdentityAssociations
                // relies on when it reports a failing entry.
                result[i] = WaspSecurity.acquireServerCredentials(iassoc.getIdentityName(), password, providerName);
            }
        } catch (UnsupportedEncodingException e) {
            // must not happen.
            throw new RuntimeException(e.toString());
        } catch (NoSuchProviderException e) {
            // Only logged: the array is still returned, with the failing slot and all later ones
            // left null, and the caller turns that into an exception.
            cat.error("There is no authentication provider named " + providerName, e);
        }

        return result;
    }

    /**
     * Makes the settings entry of an endpoint that has none (its path's "ServiceBinding", or "GetServiceBinding"
     * for transportMethod 4), so that what is set for the endpoint is read again at the next start.
     */
    private ServiceBindingConfig newServiceEndpointConfig(ServiceEndpoint serviceEndpoint) {
        String type = serviceEndpoint.transportMethod == 4 ? "GetServiceBinding" : "ServiceBinding";
        return (ServiceBindingConfig) Configurator.newConfigurable(type, serviceEndpoint.path).narrow(ServiceBindingConfig.class);
    }

    /**
     * Disables constructor to force using getInstance(). 
     */
    private ServiceSecurityImpl() {
    }

    /**
     * The stored setting is written and flushed before the running endpoint is checked, so an
     * existing stored entry is saved even when the method then throws because the endpoint is not
     * running.
     */
    public void setAuthorizationRequired(ServiceEndpoint serviceEndpoint, boolean authorizationRequired)
            throws AdminServiceException {
        ServiceBindingConfig config;

        if (serviceEndpoint.transportMethod == 4) {
            config = (ServiceBindingConfig) getGetServiceEndpointConfig(serviceEndpoint);
        } else {
            config = getPostServiceEndpointConfig(serviceEndpoint);
        }

        // checks if there exist the runtime service endpoint
        org.ixretia.wasp.webservice.ServiceEndpoint endpoint = getRTServiceEndpoint(serviceEndpoint);

        // A new stored entry is made only for an endpoint that is running; otherwise a missing
        // entry is left missing.
        if (config == null && endpoint != null) {
            config = newServiceEndpointConfig(serviceEndpoint);
        }
        if (config != null) {
            config.setAuthorizationRequired(authorizationRequired);
            configurator.flush();
        }

        if (endpoint == null) {
            throw new AdminServiceException("Unable to find service endpoint " + serviceEndpoint);
        }

        ServiceEndpointContext serviceEndpointContext = endpoint.getContext();
        try {
            // Applies the value to the running endpoint at once; the flushed setting covers later
            // starts.
            WaspSecurity.setAuthorizationRequired(serviceEndpointContext, authorizationRequired);
        } catch (NoSuchProviderException e) {
            throw new AdminServiceException(e.getMessage(), e);
        }

    }

    /**
     * Reads the live value from the running endpoint's context, not the stored settings.
     */
    public boolean isAuthorizationRequired(ServiceEndpoint serviceEndpoint) throws AdminServiceException {
        org.ixretia.wasp.webservice.ServiceEndpoint endpoint = getRTServiceEndpoint(serviceEndpoint);
        if (endpoint == null) {
            throw new AdminServiceException("Unable to find service endpoint " + serviceEndpoint);
        }

        ServiceEndpointContext serviceEndpointContext = endpoint.getContext();
        boolean ret = false;
        try {
            ret = WaspSecurity.isAuthorizationRequired(serviceEndpointContext);
        } catch (NoSuchProviderException e) {
            throw new AdminServiceException("Unable to get security information for "
                    + serviceEndpoint, e);
        }

        return ret;
    }

    public IdentityAssociationImpl[] getIdentityAssociations(ServiceEndpoint serviceEndpoint)
            throws AdminServiceException {
        ServiceBindingConfig config;

        if (serviceEndpoint.transportMethod == 4) {
            config = (ServiceBindingConfig) getGetServiceEndpointConfig(serviceEndpoint);
        } else {
            config = getPostServiceEndpointConfig(serviceEndpoint);
        }

        // Only stored settings are read here, so a running endpoint with no stored entry is
        // reported as not found.
        if (config == null) {
            throw new AdminServiceException("Service endpoint was not found");
        }

        ServiceBindingConfig.IdentityAssociation[] ias = config.getIdentityAssociations();
        if ((ias == null) || (ias.length == 0)) {
            // Returns null, not an empty array, when no associations are stored.
            return null;
        }

        IdentityAssociationImpl[] ret = new IdentityAssociationImpl[ias.length];
        for (int i = 0; i < ret.length; i++) {
            // Each stored association is wrapped for the caller in the same order as stored.
            ret[i] = new IdentityAssociationImpl(ias[i], false);
        }

        return ret;
    }

    public void addIdentityAssociation(ServiceEndpoint serviceEndpoint,
                                       IdentityAssociationImpl identityAssociation) throws AdminServiceException {
        ServiceBindingConfig config;

        if (serviceEndpoint.transportMethod == 4) {
            config = (ServiceBindingConfig) getGetServiceEndpointConfig(serviceEndpoint);
        } else {
            config = getPostServiceEndpointConfig(serviceEndpoint);
        }

        if (config == null) {
            throw new AdminServiceException("Service endpoint was not found.");
        }

        if (identityAssociation == null) {
            throw new AdminServiceException("Null identity association parameter!");
        }

        ServiceBindingConfig.IdentityAssociation[] ias = config.getIdentityAssociations();
        ServiceBindingConfig.IdentityAssociation[] toSet;

        // With no stored associations the new one becomes a list of one.
        if ((ias == null) || (ias.length == 0)) {
            ServiceBindingConfig.IdentityAssociation asoc = config.newIdentityAssociation();
            identityAssociation.copy(asoc, true);

            toSet = new ServiceBindingConfig.IdentityAssociation[1];
            toSet[0] = asoc;
            config.setIdentityAssociations(toSet);
        } else {
            String providerName = identityAssociation.getProviderName();
            for (int i = 0; i < ias.length; i++) {
                // Associations are matched by provider name only, so each provider may have at
                // most one association per endpoint.
                if (ias[i].getProviderName().equals(providerName)) {
                    throw new AdminServiceException("Association for the \"" + providerName
                            + "\" already exists. Remove the association first!");
                }
            }

            ServiceBindingConfig.IdentityAssociation asoc = config.newIdentityAssociation();
            identityAssociation.copy(asoc, true);

            // Grows the list by one: with two stored entries toSet has length 3 and the new one
            // sits at index 2.
            toSet = new ServiceBindingConfig.IdentityAssociation[ias.length + 1];
            System.arraycopy(ias, 0, toSet, 0, ias.length);
            toSet[ias.length] = asoc;

            config.setIdentityAssociations(toSet);
        }

        // The whole new list is pushed to the running endpoint, which replaces its credentials.
        activateIdentityAssociations(serviceEndpoint, toSet);
    }

    public void removeIdentityAssociation(ServiceEndpoint serviceEndpoint,
                                          IdentityAssociationImpl identityAssociation) throws AdminServiceException {
        ServiceBindingConfig config;

        if (serviceEndpoint.transportMethod == 4) {
            config = (ServiceBindingConfig) getGetServiceEndpointConfig(serviceEndpoint);
        } else {
            config = getPostServiceEndpointConfig(serviceEndpoint);
        }

        if (config == null) {
            throw new AdminServiceException("Service endpoint was not found.");
        }

        if (identityAssociation == null) {
            throw new AdminServiceException("Null identity association parameter!");
        }

        ServiceBindingConfig.IdentityAssociation[] ias = config.getIdentityAssociations();
        // stays the current set when nothing is removed
        ServiceBindingConfig.IdentityAssociation[] newSet = ias;

        // With nothing stored there is nothing to remove, and the running endpoint is left as it
        // is.
        if ((ias == null) || (ias.length == 0)) {
            return;
        }

        int cnt = 0;
        ServiceBindingConfig.IdentityAssociation[] toSet;
        // Sized for the worst case of no match; kept entries are packed to the front and cnt
        // counts them.
        toSet = new ServiceBindingConfig.IdentityAssociation[ias.length];
        String providerName = identityAssociation.getProviderName();
        // Every entry with the given provider name is dropped. Example: [A,B,C] without B gives
        // cnt 2 and newSet [A,C].
        for (int i = 0; i < ias.length; i++) {
            if (!ias[i].getProviderName().equals(providerName)) {
                toSet[cnt] = ias[i];
                cnt++;
            }
        }

        // set the new space
        if (cnt != toSet.length) {
            newSet = new ServiceBindingConfig.IdentityAssociation[cnt];
            System.arraycopy(toSet, 0, newSet, 0, cnt);
            config.setIdentityAssociations(newSet);
        }
        // Runs even when nothing matched, then with the unchanged stored list.
        activateIdentityAssociations(serviceEndpoint, newSet);
    }

    public String getInitiatingSecurityProvider(ServiceEndpoint serviceEndpoint)
            throws AdminServiceException {
        ServiceBindingConfig config;
        if (serviceEndpoint.transportMethod == 4) {
            config = (ServiceBindingConfig) getGetServiceEndpointConfig(serviceEndpoint);
        } else {
            config = getPostServiceEndpointConfig(serviceEndpoint);
        }

        // The running endpoint is required even when a stored value exists.
        org.ixretia.wasp.webservice.ServiceEndpoint endpoint = getRTServiceEndpoint(serviceEndpoint);
        if (endpoint == null) {
            throw new AdminServiceException("Service endpoint not found.");
        }

        // The stored value wins; the running endpoint's live value is used only when no stored
        // entry exists.
        if (config == null) {
            return WaspSecurity.getInitiatingProvider(endpoint.getContext());
        } else {
            return config.getInitiatingSecurityProvider();
        }
    }

    public void setInitiatingSecurityProvider(ServiceEndpoint serviceEndpoint, String providerName)
            throws AdminServiceException {
        ServiceBindingConfig config;
        if (serviceEndpoint.transportMethod == 4) {
            config = (ServiceBindingConfig) getGetServiceEndpointConfig(serviceEndpoint);
        } else {
            config = getPostServiceEndpointConfig(serviceEndpoint);
        }

        org.ixretia.wasp.webservice.ServiceEndpoint endpoint = getRTServiceEndpoint(serviceEndpoint);
        if (endpoint == null) {
            throw new AdminServiceException("Service endpoint not found.");
        }

        // Creates a stored entry when none exists, so the value is kept for the next start.
        if (config == null) {
            config = newServiceEndpointConfig(serviceEndpoint);
        }
        // Stored as given, including null or "no"; activateInitiatingProvider converts these for
        // the running endpoint.
        config.setInitiatingSecurityProvider(providerName);

        // An unknown provider throws here, after the in-memory settings were changed, and then the
        // flush below is not reached.
        activateInitiatingProvider(serviceEndpoint, providerName);
        configurator.flush();
    }

    public String[] getAcceptingSecurityProviders(ServiceEndpoint serviceEndpoint)
            throws AdminServiceException {
        ServiceBindingConfig config;
        if (serviceEndpoint.transportMethod == 4) {
            config = (ServiceBindingConfig) getGetServiceEndpointConfig(serviceEndpoint);
        } else {
            config = getPostServiceEndpointConfig(serviceEndpoint);
        }

        String[] toRet = null;
        org.ixretia.wasp.webservice.ServiceEndpoint endpoint = getRTServiceEndpoint(serviceEndpoint);
        if (endpoint == null) {
            throw new AdminServiceException("Service endpoint not found.");
        }

        // As with the initiating provider, the stored list wins over the live one.
        if (config == null) {
            toRet = WaspSecurity.getAcceptingProviders(endpoint.getContext());
        } else {
            toRet = config.getAcceptingSecurityProviders();
        }

        // Null or empty means no list is set; a single "no" means explicitly none. Example: {"no"}
        // gives an empty array, while {"SSL"} is returned as it is.
        if (toRet == null || toRet.length == 0) {
            return null;
        }

        // special case, if there is 'no', then there are no providers
        if (toRet.length == 1 && toRet[0].equals("no")) {
            return EMPTY_STRINGS;
        }

        return toRet;
    }

    public void setAcceptingSecurityProviders(ServiceEndpoint serviceEndpoint, String[] providerNames)
            throws AdminServiceException {
        ServiceBindingConfig config;
        if (serviceEndpoint.transportMethod == 4) {
            config = (ServiceBindingConfig) getGetServiceEndpointConfig(serviceEndpoint);
        } else {
            config = getPostServiceEndpointConfig(serviceEndpoint);
        }

        org.ixretia.wasp.webservice.ServiceEndpoint endpoint = getRTServiceEndpoint(serviceEndpoint);
        if (endpoint == null) {
            throw new AdminServiceException("Service endpoint not found.");
        }

        // The combination is checked before a new stored entry is made, so a rejected list changes
        // no settings.
        checkAcceptingProviders(providerNames);
        if (config == null) {
            config = newServiceEndpointConfig(serviceEndpoint);
        }
        // A null or empty list is stored as is; activation then falls back to the global
        // preferences.
        config.setAcceptingSecurityProviders(providerNames);

        activateAcceptingProviders(serviceEndpoint, providerNames);
        configurator.flush();
    }

    /**
     * Appends one name to the stored accepting list; duplicates are not checked for, so adding a
     * name that is already there lists it twice.
     */
    public void addAcceptingSecurityProvider(ServiceEndpoint serviceEndpoint, String providerName)
            throws AdminServiceException {
        ServiceBindingConfig config;
        if (serviceEndpoint.transportMethod == 4) {
            config = (ServiceBindingConfig) getGetServiceEndpointConfig(serviceEndpoint);
        } else {
            config = getPostServiceEndpointConfig(serviceEndpoint);
        }

        // A stored entry is made only for an endpoint that is running; otherwise the method
        // throws.
        if (config == null) {
            if (getRTServiceEndpoint(serviceEndpoint) == null) {
                throw new AdminServiceException("Service endpoint not found.");
            }
            config = newServiceEndpointConfig(serviceEndpoint);
        }

        if (providerName == null) {
            throw new AdminServiceException("Provider name can't be null!");
        }

        String[] newProviderNames = null;
        String[] currentProviderNames = config.getAcceptingSecurityProviders();
        // With no stored list the new name forms the whole list. Example: {"SSL"} plus "HttpBasic"
        // gives {"SSL","HttpBasic"}, which passes the check, while adding "SPKM" after that
        // throws.
        if (currentProviderNames == null) {
            newProviderNames = new String[1];
            newProviderNames[0] = providerName;
        } else {
            newProviderNames = new String[currentProviderNames.length + 1];
            for (int i = 0; i < currentProviderNames.length; i++) {
                newProviderNames[i] = currentProviderNames[i];
            }

            newProviderNames[currentProviderNames.length] = providerName;
        }

        // Checked before storing, so a rejected combination is not saved, though a stored entry
        // made above stays.
        checkAcceptingProviders(newProviderNames);
        config.setAcceptingSecurityProviders(newProviderNames);
        activateAcceptingProviders(serviceEndpoint, newProviderNames);
    }

    /**
     * Appends several names; unlike the single-name form it needs an existing stored entry and
     * never creates one.
     */
    public void addAcceptingSecurityProviders(ServiceEndpoint serviceEndpoint, String[] providerNames)
            throws AdminServiceException {
        ServiceBindingConfig config;
        if (serviceEndpoint.transportMethod == 4) {
            config = (ServiceBindingConfig) getGetServiceEndpointConfig(serviceEndpoint);
        } else {
            config = getPostServiceEndpointConfig(serviceEndpoint);
        }

        if (config == null) {
            throw new AdminServiceException("Service endpoint not found.");
        }

        // Nothing to add, so neither the stored settings nor the running endpoint are touched.
        if (providerNames == null || providerNames.length == 0) {
            return;
        }

        String[] newProviderNames = null;
        String[] currentProviderNames = config.getAcceptingSecurityProviders();
        if (currentProviderNames == null) {
            // With no stored list the caller's array itself becomes the new list.
            newProviderNames = providerNames;
        } else {
            // Concatenates current then new names: 2 current and 3 new give lng 5, with
            // providerNames[0..2] placed at indices 2..4.
            int lng = providerNames.length + currentProviderNames.length;
            newProviderNames = new String[lng];
            int i = 0;
            int j = 0;

            for (i = 0; i < currentProviderNames.length; i++) {
                newProviderNames[i] = currentProviderNames[i];
            }

            i = currentProviderNames.length;
            j = 0;
            for (; i < lng; i++) {
                newProviderNames[i] = providerNames[j];
                j++;
            }
        }

        checkAcceptingProviders(newProviderNames);
        config.setAcceptingSecurityProviders(newProviderNames);
        // activateAcceptingProviders looks up the running endpoint and throws if it is missing,
        // but only after the stored list has been set.
        activateAcceptingProviders(serviceEndpoint, newProviderNames);
    }

    /**
     * Returns the class name of the provider's properties interface, or null when WaspSecurity
     * gives none; an unknown provider becomes AdminServiceException.
     */
    public String getSecurityProviderPrefsIFace(String providerName)
            throws AdminServiceException {
        Class clazz = null;

        try {
            clazz = WaspSecurity.getProviderPropertiesIface(providerName);
        } catch (NoSuchProviderException e) {
            throw new AdminServiceException(e.getMessage(), e);
        }

        if (clazz != null) return clazz.getName();
        else return null;
    }

    /**
     * The endpoint preference methods pass straight to the ServerPreferencesImpl singleton with no
     * checks of their own.
     */
    public String[] setEndpointPreferences(PrefsMetadata beanMetadata,
                                           Element beanDOM, ServiceEndpoint endpoint) throws AdminServiceException {
        return ServerPreferencesImpl.getInstance().setEndpointPreferences(beanMetadata, beanDOM, endpoint);
    }

    public Element getEndpointPreferences(PrefsMetadata beanMetadata, ServiceEndpoint endpoint)
            throws AdminServiceException {
        return ServerPreferencesImpl.getInstance().getEndpointPreferences(beanMetadata, endpoint);
    }

    public PrefsMetadata[] getEndpointPrefsMetadata() throws AdminServiceException {
        return ServerPreferencesImpl.getInstance().getEndpointPrefsMetadata();
    }
}
