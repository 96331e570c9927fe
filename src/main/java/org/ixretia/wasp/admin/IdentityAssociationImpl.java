package org.ixretia.wasp.admin;

import com.garnetor.wasp.server.config.ServiceBindingConfig;

/**
 * An identity a service endpoint acts under for a security provider (the endpoint's
 * <IdentityAssociation> settings).
 */
public class IdentityAssociationImpl {
    private String providerName;
    private String identityName;
    private byte[] password;

    public IdentityAssociationImpl() {
    }

    /** A copy of the settings entry; the password only when withPassword. */
    public IdentityAssociationImpl(ServiceBindingConfig.IdentityAssociation assoc, boolean withPassword) {
        providerName = assoc.getProviderName();
        identityName = assoc.getIdentityName();
        if (withPassword) {
            password = assoc.getPassword();
        }
    }

    /** Writes this association into the settings entry; the password only when withPassword. */
    public void copy(ServiceBindingConfig.IdentityAssociation assoc, boolean withPassword) {
        assoc.setProviderName(providerName);
        assoc.setIdentityName(identityName);
        if (withPassword) {
            assoc.setPassword(password);
        }
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getIdentityName() {
        return identityName;
    }

    public void setIdentityName(String identityName) {
        this.identityName = identityName;
    }

    public byte[] getPassword() {
        return password;
    }

    public void setPassword(byte[] password) {
        this.password = password;
    }
}
