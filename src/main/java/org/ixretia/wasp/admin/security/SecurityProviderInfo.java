package org.ixretia.wasp.admin.security;

/**
 * A security provider of a server (as the security preferences name it).
 */
public class SecurityProviderInfo implements java.io.Serializable {
    public String providerName;

    public SecurityProviderInfo() {
    }

    public SecurityProviderInfo(String providerName) {
        this.providerName = providerName;
    }

    public String getProviderName() {
        return providerName;
    }

    public String toString() {
        return "SecurityProviderInfo[" + providerName + "]";
    }
}
