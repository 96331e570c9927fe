/*
 * Works on a set of SecurityProviderWrapper objects, listing their provider names and reading or
 * moving the initiating flag, which setInitiatingProviderName turns on for the providers whose
 * name matches.
 */
package com.ixretia.wasp.management.console.web.data;

import java.util.Iterator;
import java.util.Set;

/**
 * Holds the set of security provider wrappers.
 */
public class SecurityPrefsWrapper {
    Set securityProviders;

    public Set getSecurityProviders() {
        return securityProviders;
    }

    public void setSecurityProviders(Set securityProviders) {
        this.securityProviders = securityProviders;
    }

    public String toString() {
        return new StringBuffer().append("Wrapper[").append(securityProviders).append("]").toString();
    }

    public String[] getAllProviderNames() {
        if (securityProviders == null) return new String[0];
        // The array has one extra leading null slot before the names, so a set of two providers
        // gives {null, name1, name2}, while a null set gives an empty array.
        String[] ret = new String[securityProviders.size() + 1];
        ret[0] = null;
        int i = 1;
        Iterator iterator = securityProviders.iterator();
        while (iterator.hasNext()) {
            SecurityProviderWrapper securityProviderWrapper = (SecurityProviderWrapper) iterator.next();
            ret[i] = securityProviderWrapper.getProvider().getProviderName();
            i++;
        }
        return ret;
    }

    /**
     * Returns the name of the first initiating provider met in the set's iteration order, or null
     * when none is flagged.
     */
    public String getInitiatingProviderName() {
        Iterator it = securityProviders.iterator();
        while (it.hasNext()) {
            SecurityProviderWrapper wrapper = (SecurityProviderWrapper) it.next();
            if (wrapper.getIsInitiating()) {
                return wrapper.getProvider().getProviderName();
            }
        }
        return null;
    }

    public void setInitiatingProviderName(String initiatingSecurityProvider) {
        // Every flag is cleared first, so when no name matches, no provider stays initiating.
        for (Iterator it = securityProviders.iterator(); it.hasNext();) {
            SecurityProviderWrapper wrapper = (SecurityProviderWrapper) it.next();
            wrapper.setIsInitiating(false);
            if (wrapper.getProvider().getProviderName().equals(initiatingSecurityProvider)) {
                wrapper.setIsInitiating(true);
            }
        }

    }
}
