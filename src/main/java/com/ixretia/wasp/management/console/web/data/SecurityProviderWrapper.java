/*
 * Serializable holder for a security provider's info together with its initiating and accepting
 * flags, the name of its preferences and whether those preferences are shown. SecurityPrefsWrapper
 * reads and resets the initiating flag through getIsInitiating and setIsInitiating.
 */
package com.ixretia.wasp.management.console.web.data;

import java.io.Serializable;

import org.ixretia.wasp.admin.security.SecurityProviderInfo;

public class SecurityProviderWrapper implements Serializable {
    /**
     * The initiating and accepting flags are set independently of each other.
     */
    boolean isInitiating;
    boolean isAccepting;
    SecurityProviderInfo provider;

    /**
     * Name of the security preferences.
     */
    String preferencesName;

    /**
     * Whether the preferences are shown, stored independently of preferencesName.
     */
    boolean showPrefs;

    /**
     * Constructor.
     *
     * @param provider
     * @param initiating
     * @param accepting
     * @param preferencesName
     * @param showPrefs
     */
    public SecurityProviderWrapper(SecurityProviderInfo provider, boolean initiating, boolean accepting, String preferencesName, boolean showPrefs) {
        this.showPrefs = showPrefs;
        this.provider = provider;
        isInitiating = initiating;
        isAccepting = accepting;
        this.preferencesName = preferencesName;
    }

    public boolean isShowPrefs() {
        return showPrefs;
    }

    public void setShowPrefs(boolean showPrefs) {
        this.showPrefs = showPrefs;
    }

    public String getPreferencesName() {
        return preferencesName;
    }

    public void setPreferencesName(String preferencesName) {
        this.preferencesName = preferencesName;
    }

    /**
     * Because the getter names are get plus "Is", JavaBeans property access sees properties named
     * isInitiating and isAccepting.
     */
    public boolean getIsInitiating() {
        return isInitiating;
    }

    public void setIsInitiating(boolean isInitiating) {
        this.isInitiating = isInitiating;
    }

    public boolean getIsAccepting() {
        return isAccepting;
    }

    public void setIsAccepting(boolean isAccepting) {
        this.isAccepting = isAccepting;
    }

    public SecurityProviderInfo getProvider() {
        return provider;
    }

    public void setProvider(SecurityProviderInfo provider) {
        this.provider = provider;
    }

    /**
     * Prints the provider and both flags, for example "Wrapper[p I:true A:false]", where p is the
     * provider's own text.
     */
    public String toString() {
        return new StringBuffer().append("Wrapper[")
                .append(provider).append(" I:").append(isInitiating).append(" A:").append(isAccepting)
                .append("]").toString();
    }


}
