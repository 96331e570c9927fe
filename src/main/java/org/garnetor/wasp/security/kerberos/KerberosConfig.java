/*
 * Settings for a Kerberos service: a private-state flag, a realm and an array of identity
 * preferences. Each preference pairs a URI with an identity, and newServiceIdentity returns an
 * entry to fill and store through setServiceIdentities.
 */
package org.garnetor.wasp.security.kerberos;

public interface KerberosConfig {

    public boolean getPrivateState();

    public void setPrivateState(boolean privateState);

    public IdentityPreference[] getServiceIdentities();

    public void setServiceIdentities(IdentityPreference[] serviceIdentities);

    public IdentityPreference newServiceIdentity();

    public String getServiceRealm();

    public void setServiceRealm(String serviceRealm);

    public interface IdentityPreference {

        public String getUri();

        public void setUri(String uri);

        public String getIdentity();

        public void setIdentity(String identity);

    }

}
