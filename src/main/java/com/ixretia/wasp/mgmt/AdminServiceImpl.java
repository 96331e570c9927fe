/*
 * Exposes the administration API as one object that forwards each call to one of four components:
 * security settings, monitoring, service administration and server preferences. getApiInstance
 * creates one instance lazily and caches it in a static field, while each component is fetched
 * from its own class's getInstance when an instance is built. Lifecycle calls reach only the
 * preferences component: init starts it and destroy shuts it down. Preference calls are split:
 * server-wide preferences go to the preferences component, and security-provider and per-endpoint
 * preferences go to the security component.
 */
package com.ixretia.wasp.mgmt;

import com.garnetor.debug.Category;

import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.IdentityAssociationImpl;
import org.ixretia.wasp.admin.InterceptorInfo;
import org.ixretia.wasp.admin.IpFilterInfo;
import org.ixretia.wasp.admin.IpFilterRule;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.admin.ServiceEndpointInfo;
import org.ixretia.wasp.admin.ServiceEndpointPerformanceLog;
import org.ixretia.wasp.admin.ServiceEndpointThroughputLog;
import org.ixretia.wasp.admin.ServiceInstanceInfo;
import org.ixretia.wasp.admin.Version;
import org.ixretia.wasp.mgmt.AdminService;
import org.ixretia.wasp.mgmt.preferences.PrefsMetadata;
import org.ixretia.wasp.webservice.Initializable;
import org.ixretia.wasp.webservice.ServiceInstance;
import org.w3c.dom.Element;

/**
 * Implements AdminService interface.
 *
 */
public class AdminServiceImpl extends MgmtService implements AdminService, Initializable {

    /**
     * The category name uses the com.ixretia.wasp.admin package, not this class's own package, so
     * log configuration must match that name.
     */
    private static final Category cat = Category.getCategory("com.ixretia.wasp.admin.AdminServiceImpl");

    /**
     * Cached instance returned by getApiInstance. It stays null until the first call and is
     * written only under the class lock.
     */
    private static AdminService apiInstance = null;

    /**
     * Returns the shared instance, creating it on first use. The constructor is public, so an
     * object made with new is a separate instance and is not stored here.
     */
    public static AdminService getApiInstance() {
        // The null check and the assignment sit in one block locked on the class object, so two
        // threads calling this together cannot both see null and create two instances.
        synchronized (AdminServiceImpl.class) {
            if (apiInstance == null) {
                apiInstance = new AdminServiceImpl();
            }
        }
        // Reads the field after leaving the block. In the calling thread it already holds the
        // instance set above or by an earlier call.
        return apiInstance;
    }

    // Implementation classes
    private ServerPreferencesImpl serverPreferences = ServerPreferencesImpl.getInstance();
    /**
     * Set in the constructor body, which runs after the field initializers, so serverPreferences
     * and serviceMonitoring are already assigned by then.
     */
    private ServiceSecurityImpl serviceSecurity;
    private ServiceAdministrationImpl serviceAdministration;
    /**
     * Field initializers run in textual order, so this runs after serverPreferences is fetched and
     * before the constructor body assigns the other two components.
     */
    private ServiceMonitoringImpl serviceMonitoring = ServiceMonitoringImpl.getInstance();

    public AdminServiceImpl() {
        // These two fields are assigned only here, so later calls reuse the references obtained at
        // construction.
        this.serviceSecurity = ServiceSecurityImpl.getInstance();
        this.serviceAdministration = ServiceAdministrationImpl.getInstance();
    }
    
    /**
     * Performs additional initialization.
     */    
    public void init(ServiceInstance serviceInstance) {
        // The serviceInstance argument is not used. Only the preferences component is initialized;
        // the security, administration and monitoring components get no init call from this class.
        serverPreferences.init();
    }

    /**
     * Destroys management service.
     */
    public void destroy() {
        // Mirrors init: only the preferences component is shut down, and the cached apiInstance is
        // left in place.
        serverPreferences.destroy();
    }
    

    // Service implementations.
    public void setAuthorizationRequired(ServiceEndpoint serviceEndpoint, boolean authorizationRequired)
            throws AdminServiceException {
        // Every method below only delegates to one component and returns its result unchanged.
        // There are no null checks, no copying of arrays and no wrapping of AdminServiceException
        // here, so argument checks and error reporting come from the delegate.
        serviceSecurity.setAuthorizationRequired(serviceEndpoint, authorizationRequired);
    }

    /**
     * The security methods from here to addAcceptingSecurityProviders all pass the endpoint, as
     * the first argument, to the security component unchanged.
     */
    public boolean isAuthorizationRequired(ServiceEndpoint serviceEndpoint) throws AdminServiceException {
        return serviceSecurity.isAuthorizationRequired(serviceEndpoint);
    }

    public IdentityAssociationImpl[] getIdentityAssociations(ServiceEndpoint serviceEndpoint)
            throws AdminServiceException {
        return serviceSecurity.getIdentityAssociations(serviceEndpoint);
    }

    public void addIdentityAssociation(ServiceEndpoint serviceEndpoint,  IdentityAssociationImpl assoc)
            throws AdminServiceException {
        serviceSecurity.addIdentityAssociation(serviceEndpoint, assoc);
    }

    public void removeIdentityAssociation(ServiceEndpoint serviceEndpoint, IdentityAssociationImpl assoc)
            throws AdminServiceException {
        serviceSecurity.removeIdentityAssociation(serviceEndpoint, assoc);
    }

    public String getInitiatingSecurityProvider(ServiceEndpoint serviceEndpoint) throws AdminServiceException {
        return serviceSecurity.getInitiatingSecurityProvider(serviceEndpoint);
    }

    public void setInitiatingSecurityProvider(ServiceEndpoint serviceEndpoint, String providerId)
            throws AdminServiceException {
        serviceSecurity.setInitiatingSecurityProvider(serviceEndpoint, providerId);
    }

    public String[] getAcceptingSecurityProviders(ServiceEndpoint serviceEndpoint) throws AdminServiceException {
        return serviceSecurity.getAcceptingSecurityProviders(serviceEndpoint);
    }

    /**
     * This passes the whole provider list, while the two add methods below pass one or several
     * providers to separate delegate methods. How each treats providers already present is decided
     * there.
     */
    public void setAcceptingSecurityProviders(ServiceEndpoint serviceEndpoint, String[] providerIds)
            throws AdminServiceException {
        serviceSecurity.setAcceptingSecurityProviders(serviceEndpoint, providerIds);
    }

    public void addAcceptingSecurityProvider(ServiceEndpoint serviceEndpoint, String providerId)
            throws AdminServiceException {
        serviceSecurity.addAcceptingSecurityProvider(serviceEndpoint, providerId);
    }

    public void addAcceptingSecurityProviders(ServiceEndpoint serviceEndpoint, String[] providerIds)
            throws AdminServiceException {
        serviceSecurity.addAcceptingSecurityProviders(serviceEndpoint, providerIds);
    }


    // ServiceMonitoring
    public boolean debugControl(ServiceEndpoint serviceEndpoint, int operation) throws AdminServiceException {
        // The operation code is passed through as-is. The monitoring component decides which
        // values are valid and what the returned flag means.
        return serviceMonitoring.debugControl(serviceEndpoint, operation);
    }

    /**
     * The throughput and performance controls follow the same pattern but return a log object
     * built by the monitoring component.
     */
    public ServiceEndpointThroughputLog dataThroughputControl(ServiceEndpoint serviceEndpoint, int operation)
            throws AdminServiceException {
        return serviceMonitoring.dataThroughputControl(serviceEndpoint, operation);
    }

    public ServiceEndpointPerformanceLog performanceControl(ServiceEndpoint serviceEndpoint, int operation)
            throws AdminServiceException {
        return serviceMonitoring.performanceControl(serviceEndpoint, operation);
    }


    // ServiceAdministration
    public Version getServerVersion() {       
        // Unlike the other service methods, this one declares no AdminServiceException.
        return serviceAdministration.getServerVersion();
    }

    public ServiceInstanceInfo[] getServiceInstances() throws AdminServiceException {
        return serviceAdministration.getServiceInstances();
    }

    /**
     * The parameter type is the admin API's ServiceInstance. It is written fully qualified because
     * the imported webservice ServiceInstance, used by init, has the same simple name.
     */
    public ServiceInstanceInfo getServiceInstance(org.ixretia.wasp.admin.ServiceInstance serviceInstance)
            throws AdminServiceException {
        return serviceAdministration.getServiceInstance(serviceInstance);
    }

    public ServiceEndpointInfo[] getServiceInstanceEndpoints(org.ixretia.wasp.admin.ServiceInstance serviceInstance)
            throws AdminServiceException {
        return serviceAdministration.getServiceInstanceEndpoints(serviceInstance);
    }
    
    /**
     * Takes an array of instances and returns a single array of endpoint infos. How results from
     * several instances are combined is left to the administration component.
     */
    public ServiceEndpointInfo[] getServiceInstancesEndpoints(org.ixretia.wasp.admin.ServiceInstance[] serviceInstances)
            throws AdminServiceException {
        return serviceAdministration.getServiceInstancesEndpoints(serviceInstances);
    }
    
    public ServiceEndpointInfo getServiceEndpoint(ServiceEndpoint serviceEndpoint) throws AdminServiceException {
        return serviceAdministration.getServiceEndpoint(serviceEndpoint);
    }

    public org.ixretia.wasp.admin.Package getPackage(org.ixretia.wasp.admin.ServiceInstance serviceInstance)
            throws AdminServiceException {
        return serviceAdministration.getPackage(serviceInstance);
    }

    public boolean polymorphismControl(ServiceEndpoint serviceEndpoint, int operation) throws AdminServiceException {
        return serviceAdministration.polymorphismControl(serviceEndpoint, operation);
    }

    /**
     * Returns an int from the administration component. The meaning of both the operation code and
     * the result is defined there.
     */
    public int serviceInstanceStateControl(org.ixretia.wasp.admin.ServiceInstance serviceInstance, int operation)
            throws AdminServiceException {
        return serviceAdministration.serviceInstanceStateControl(serviceInstance, operation);
    }

    /**
     * maxLength is forwarded together with the operation. Whether it is read for every operation
     * is decided by the administration component.
     */
    public int messageSizeInterceptorControl(ServiceEndpoint serviceEndpoint, int operation, int maxLength)
            throws AdminServiceException {
        return serviceAdministration.messageSizeInterceptorControl(serviceEndpoint, operation, maxLength);
    }

    /**
     * allowedByDefault and rules are forwarded unchanged with the operation, and the resulting
     * filter state comes back as an IpFilterInfo.
     */
    public IpFilterInfo ipFilterInterceptorControl(ServiceEndpoint serviceEndpoint, int operation,
            boolean allowedByDefault, IpFilterRule[] rules) throws AdminServiceException {
        return serviceAdministration.ipFilterInterceptorControl(serviceEndpoint, operation, allowedByDefault, rules);
    }

    /**
     * Returns an array of interceptor descriptions, not a single one, even though one interceptor
     * is passed in.
     */
    public InterceptorInfo[] interceptorControl(ServiceEndpoint serviceEndpoint, int operation, 
            InterceptorInfo interceptor) throws AdminServiceException {
        return serviceAdministration.interceptorControl(serviceEndpoint, operation, interceptor);
    }

    /**
     * Enable, disable, start and stop each forward one instance to a separate administration
     * method and return nothing, so a failure shows only as an AdminServiceException.
     */
    public void enableServiceInstance(org.ixretia.wasp.admin.ServiceInstance serviceInstance) throws AdminServiceException {
        serviceAdministration.enableServiceInstance(serviceInstance);
    }

    public void disableServiceInstance(org.ixretia.wasp.admin.ServiceInstance serviceInstance) throws AdminServiceException {
        serviceAdministration.disableServiceInstance(serviceInstance);
    }

    public void startServiceInstance(org.ixretia.wasp.admin.ServiceInstance serviceInstance) throws AdminServiceException {
        serviceAdministration.startServiceInstance(serviceInstance);
    }

    public void stopServiceInstance(org.ixretia.wasp.admin.ServiceInstance serviceInstance) throws AdminServiceException {
        serviceAdministration.stopServiceInstance(serviceInstance);
    }
    
    /**
     * Takes an endpoint path string, unlike the other endpoint methods, which take a
     * ServiceEndpoint object.
     */
    public String[] getEndpointOperations(String endpointPath) throws AdminServiceException {
        return serviceAdministration.getEndpointOperations(endpointPath);
    }
    
    
    // Preferences
    
    public PrefsMetadata[] getPrefsMetadata() throws AdminServiceException {
        // Server-wide preference calls go to the preferences component, which init prepares and
        // destroy shuts down.
        return serverPreferences.getPrefsMetadata();
    }

    public Element getPreferences(PrefsMetadata prefsKey) throws AdminServiceException {
        return serverPreferences.getPreferences(prefsKey);
    }
    
    public String[] setPreferences(PrefsMetadata prefsKey, Element prefs) throws AdminServiceException {
        return serverPreferences.setPreferences(prefsKey, prefs);
    }
    
    /**
     * Although it is grouped with the preferences, this call goes to the security component, not
     * serverPreferences.
     */
    public String getSecurityProviderPrefsIFace(String providerName) throws AdminServiceException {
        return serviceSecurity.getSecurityProviderPrefsIFace(providerName);
    }

    
    // Endpoint preferences
    
    public String[] setEndpointPreferences(PrefsMetadata prefsKey, Element prefs,
            ServiceEndpoint serviceEndpoint)
            throws AdminServiceException {
        // Endpoint preferences, including their metadata list, are handled by the security
        // component. The same PrefsMetadata type is therefore read by two different components,
        // depending on which method is called.
        return serviceSecurity.setEndpointPreferences(prefsKey, prefs, serviceEndpoint);
    }

    public Element getEndpointPreferences(PrefsMetadata prefsKey, ServiceEndpoint serviceEndpoint)
            throws AdminServiceException {
        return serviceSecurity.getEndpointPreferences(prefsKey, serviceEndpoint);
    }

    public PrefsMetadata[] getEndpointPrefsMetadata() throws AdminServiceException {
        return serviceSecurity.getEndpointPrefsMetadata();
    }
    
}
