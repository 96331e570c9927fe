/*
 * Builds one SecurityProviderWrapper for each of the server's providers, flagged as initiating and
 * accepting from an endpoint's provider names, and hands them to the inherited provider set.
 * getAcceptingSecurityProviders reads the accepting names back out of that set. isDefault starts
 * false, and only its setter changes it.
 */
package com.ixretia.wasp.management.console.web.data;

import com.ixretia.web.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.ixretia.wasp.admin.security.SecurityProviderInfo;

/**
 * The security settings of an endpoint: the server's providers with their accepting and initiating flags,
 * whether the endpoint uses the default providers and whether it requires authorization.
 */
public class BindingSecurityWrapper extends SecurityPrefsWrapper {

    /** The name shown for "no provider". */
    public static final String NONE_PROVIDER = "none";

    boolean isDefault;
    boolean authorizationRequired;

    public BindingSecurityWrapper(SecurityProviderInfo[] allProviders, String[] acceptingProviderNames,
            String initiatingProviderName, boolean authorizationRequired, Context context) {
        // A null name array means no accepting providers. Arrays.asList is used only so that
        // contains can be called.
        List accepting = acceptingProviderNames == null ? new ArrayList() : Arrays.asList(acceptingProviderNames);
        // LinkedHashSet keeps the wrappers in the order of allProviders.
        Set providers = new LinkedHashSet();
        for (int i = 0; allProviders != null && i < allProviders.length; i++) {
            String name = allProviders[i].getProviderName();
            // A null initiatingProviderName marks no provider as initiating. Example: providers A
            // and B, accepting {B} and initiating A, give A initiating only and B accepting only.
            providers.add(new SecurityProviderWrapper(allProviders[i], name.equals(initiatingProviderName),
                accepting.contains(name), name, false));
        }
        setSecurityProviders(providers);
        this.authorizationRequired = authorizationRequired;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean getAuthorizationRequired() {
        return authorizationRequired;
    }

    public void setAuthorizationRequired(boolean authorizationRequired) {
        this.authorizationRequired = authorizationRequired;
    }

    /** The names of the accepting providers. */
    public String[] getAcceptingSecurityProviders() {
        List names = new ArrayList();
        // Names come out in the set's iteration order, and an empty set gives an empty array.
        for (Iterator it = getSecurityProviders().iterator(); it.hasNext();) {
            SecurityProviderWrapper wrapper = (SecurityProviderWrapper) it.next();
            if (wrapper.getIsAccepting()) {
                names.add(wrapper.getProvider().getProviderName());
            }
        }
        return (String[]) names.toArray(new String[0]);
    }
}
