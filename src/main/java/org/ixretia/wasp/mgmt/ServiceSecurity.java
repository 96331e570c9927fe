/*
 * Defines the remote contract for per-endpoint security. It covers whether callers must be
 * authorized, the endpoint's identity associations, and the security providers it initiates with
 * and accepts. It also reads and writes endpoint-scoped preference groups as XML elements. Every
 * method can fail with AdminServiceException.
 */
package org.ixretia.wasp.mgmt;

import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.IdentityAssociationImpl;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.mgmt.preferences.PrefsMetadata;
import org.w3c.dom.Element;

/**
 * The security settings of service endpoints.
 */
public interface ServiceSecurity {

    void setAuthorizationRequired(ServiceEndpoint serviceEndpoint, boolean authorizationRequired) throws AdminServiceException;

    boolean isAuthorizationRequired(ServiceEndpoint serviceEndpoint) throws AdminServiceException;

    IdentityAssociationImpl[] getIdentityAssociations(ServiceEndpoint serviceEndpoint) throws AdminServiceException;

    void addIdentityAssociation(ServiceEndpoint serviceEndpoint, IdentityAssociationImpl assoc) throws AdminServiceException;

    void removeIdentityAssociation(ServiceEndpoint serviceEndpoint, IdentityAssociationImpl assoc) throws AdminServiceException;

    String getInitiatingSecurityProvider(ServiceEndpoint serviceEndpoint) throws AdminServiceException;

    void setInitiatingSecurityProvider(ServiceEndpoint serviceEndpoint, String providerId) throws AdminServiceException;

    /**
     * An endpoint has a single initiating provider but an array of accepting ones, set as a whole
     * or extended through the add methods.
     */
    String[] getAcceptingSecurityProviders(ServiceEndpoint serviceEndpoint) throws AdminServiceException;

    void setAcceptingSecurityProviders(ServiceEndpoint serviceEndpoint, String[] providerIds) throws AdminServiceException;

    void addAcceptingSecurityProvider(ServiceEndpoint serviceEndpoint, String providerId) throws AdminServiceException;

    void addAcceptingSecurityProviders(ServiceEndpoint serviceEndpoint, String[] providerIds) throws AdminServiceException;

    /**
     * Keyed by provider name rather than by endpoint.
     */
    String getSecurityProviderPrefsIFace(String providerName) throws AdminServiceException;

    /**
     * Endpoint counterpart of ServerPreferences.setPreferences; the group comes from
     * getEndpointPrefsMetadata.
     */
    String[] setEndpointPreferences(PrefsMetadata prefsKey, Element prefs, ServiceEndpoint serviceEndpoint)
            throws AdminServiceException;

    Element getEndpointPreferences(PrefsMetadata prefsKey, ServiceEndpoint serviceEndpoint) throws AdminServiceException;

    PrefsMetadata[] getEndpointPrefsMetadata() throws AdminServiceException;
}
