/*
 * Wraps most administration calls of AdminServiceImpl in a WaspSecurity.checkPermission call and
 * then delegates to the superclass, so a caller without the matching permission is stopped before
 * the superclass acts. Each check is keyed by one of three names: an endpoint path, a service
 * instance name from getServiceInstanceName, or an encoded package name. Most control methods
 * choose the permission action from the operation code and reject unlisted codes with
 * AdminServiceException. List queries do not fail on denial; instead they drop the entries the
 * caller may not see. The first instance constructed becomes the one returned by getApiInstance.
 */
package com.ixretia.wasp.mgmt;

import com.garnetor.debug.Category;
import com.ixretia.wasp.dd.DescriptorConverter;

import java.security.AccessControlException;
import java.security.AllPermission;
import java.util.ArrayList;

import org.garnetor.wasp.WaspSecurity;
import org.ixretia.security.perm.WASPGetPermission;
import org.ixretia.security.perm.WSBManagePermission;
import org.ixretia.security.perm.WSConfigPermission;
import org.ixretia.security.perm.WSMonitoringPermission;
import org.ixretia.security.perm.WSSecurityMechsPermission;
import org.ixretia.security.perm.WSStatePermission;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.IdentityAssociationImpl;
import org.ixretia.wasp.admin.InterceptorInfo;
import org.ixretia.wasp.admin.IpFilterInfo;
import org.ixretia.wasp.admin.IpFilterRule;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.admin.ServiceEndpointInfo;
import org.ixretia.wasp.admin.ServiceEndpointPerformanceLog;
import org.ixretia.wasp.admin.ServiceEndpointThroughputLog;
import org.ixretia.wasp.admin.ServiceInstance;
import org.ixretia.wasp.admin.ServiceInstanceInfo;
import org.ixretia.wasp.admin.Version;
import org.ixretia.wasp.mgmt.AdminService;
import org.ixretia.wasp.mgmt.preferences.PrefsMetadata;
import org.w3c.dom.Element;

/**
 * This class extends AdminServiceImpl by security checking functionality.
 */
public class SecureAdminServiceImpl extends AdminServiceImpl implements AdminService {
	private static Category cat = Category.getCategory(SecureAdminServiceImpl.class.getName());

	/**
	 * Stores the singleton instance of the class implementation of the
	 * AdminService interface.
	 */
	private static AdminService apiInstance = null;

	/**
	 * Single point to ensure the singleton instance of this class
	 * implementation of the AdminService interface.
	 */
	public SecureAdminServiceImpl() {
		// Locking on the class object pairs with getApiInstance so both see one value. Only the
		// first instance constructed is registered; later instances still work but are never
		// returned by getApiInstance.
		synchronized (SecureAdminServiceImpl.class) {
			if (apiInstance == null) {
				apiInstance = this;
			}
		}
	}

	/**
	 * Returns the singleton instance of the class implementation of the
	 * AdminService interface.
	 */
	public static AdminService getApiInstance() {
		synchronized (SecureAdminServiceImpl.class) {
			if (apiInstance == null) {
				// Before any SecureAdminServiceImpl has been constructed, this returns whatever
				// AdminServiceImpl.getApiInstance returns. Once one exists, that first instance is
				// returned instead.
				return AdminServiceImpl.getApiInstance();
			}
		}
		return apiInstance;
	}

	/**
	 * Reading endpoint security settings requires WSSecurityMechsPermission with action 1 on the
	 * endpoint path. The check runs before delegation, so a denial reaches nothing in the
	 * superclass. serviceEndpoint must be non-null because its path is read first.
	 */
	public boolean isAuthorizationRequired(final ServiceEndpoint serviceEndpoint) throws AdminServiceException {
		WaspSecurity.checkPermission(new WSSecurityMechsPermission(serviceEndpoint.path, 1));
		return super.isAuthorizationRequired(serviceEndpoint);
	}

	/**
	 * Requires the same path-scoped permission as the getter, but with action 2. Every mutator of
	 * authorization, identity associations and security providers below uses this action.
	 */
	public void setAuthorizationRequired(final ServiceEndpoint serviceEndpoint, final boolean authorizationRequired) throws AdminServiceException {
		WaspSecurity.checkPermission(new WSSecurityMechsPermission(serviceEndpoint.path, 2));
		super.setAuthorizationRequired(serviceEndpoint, authorizationRequired);
	}

	public IdentityAssociationImpl[] getIdentityAssociations(final ServiceEndpoint serviceEndpoint) throws AdminServiceException {
		WaspSecurity.checkPermission(new WSSecurityMechsPermission(serviceEndpoint.path, 1));
		return super.getIdentityAssociations(serviceEndpoint);
	}

	public void removeIdentityAssociation(final ServiceEndpoint serviceEndpoint, final IdentityAssociationImpl identityAssociation) throws AdminServiceException {
		WaspSecurity.checkPermission(new WSSecurityMechsPermission(serviceEndpoint.path, 2));
		super.removeIdentityAssociation(serviceEndpoint, identityAssociation);
	}

	public void addIdentityAssociation(final ServiceEndpoint serviceEndpoint, final IdentityAssociationImpl identityAssociation) throws AdminServiceException {
		WaspSecurity.checkPermission(new WSSecurityMechsPermission(serviceEndpoint.path, 2));
		super.addIdentityAssociation(serviceEndpoint, identityAssociation);
	}

	public String getInitiatingSecurityProvider(final ServiceEndpoint serviceEndpoint) throws AdminServiceException {
		WaspSecurity.checkPermission(new WSSecurityMechsPermission(serviceEndpoint.path, 1));
		return super.getInitiatingSecurityProvider(serviceEndpoint);
	}

	public void setInitiatingSecurityProvider(final ServiceEndpoint serviceEndpoint, String providerName) throws AdminServiceException {
		WaspSecurity.checkPermission(new WSSecurityMechsPermission(serviceEndpoint.path, 2));
		super.setInitiatingSecurityProvider(serviceEndpoint, providerName);
	}

	public String[] getAcceptingSecurityProviders(final ServiceEndpoint serviceEndpoint) throws AdminServiceException {
		WaspSecurity.checkPermission(new WSSecurityMechsPermission(serviceEndpoint.path, 1));
		return super.getAcceptingSecurityProviders(serviceEndpoint);
	}

	public void setAcceptingSecurityProviders(final ServiceEndpoint serviceEndpoint, final String[] providerNames) throws AdminServiceException {
		WaspSecurity.checkPermission(new WSSecurityMechsPermission(serviceEndpoint.path, 2));
		super.setAcceptingSecurityProviders(serviceEndpoint, providerNames);
	}

	public void addAcceptingSecurityProvider(final ServiceEndpoint serviceEndpoint, final String providerName) throws AdminServiceException {
		WaspSecurity.checkPermission(new WSSecurityMechsPermission(serviceEndpoint.path, 2));
		super.addAcceptingSecurityProvider(serviceEndpoint, providerName);
	}

	public void addAcceptingSecurityProviders(final ServiceEndpoint serviceEndpoint, final String[] providerNames) throws AdminServiceException {
		WaspSecurity.checkPermission(new WSSecurityMechsPermission(serviceEndpoint.path, 2));
		super.addAcceptingSecurityProviders(serviceEndpoint, providerNames);
	}

	/**
	 * Every debug operation needs only WSMonitoringPermission action 1, whatever controlOperation
	 * is. The code is not validated here and goes straight to the superclass.
	 */
	public boolean debugControl(final ServiceEndpoint serviceEndpoint, final int controlOperation) throws AdminServiceException {
		WaspSecurity.checkPermission(new WSMonitoringPermission(serviceEndpoint.path, 1));
		return super.debugControl(serviceEndpoint, controlOperation);
	}

	/**
	 * Each recognised operation code maps to its own monitoring action: 32 to 4, 128 to 1, 1024 to
	 * 2 and 8192 to 8. For example, code 1024 on path p checks WSMonitoringPermission(p, 2). Any
	 * other code throws AdminServiceException before the superclass is reached.
	 */
	public ServiceEndpointThroughputLog dataThroughputControl(final ServiceEndpoint serviceEndpoint, final int controlOperation) throws AdminServiceException {
		switch (controlOperation) {
			case 32:
				WaspSecurity.checkPermission(new WSMonitoringPermission(serviceEndpoint.path, 4));
				break;
			case 128:
				WaspSecurity.checkPermission(new WSMonitoringPermission(serviceEndpoint.path, 1));
				break;
			case 1024:
				WaspSecurity.checkPermission(new WSMonitoringPermission(serviceEndpoint.path, 2));
				break;
			case 8192:
				WaspSecurity.checkPermission(new WSMonitoringPermission(serviceEndpoint.path, 8));
				break;
			default:
				throw (new AdminServiceException("Unknown control operation."));
		}
		return super.dataThroughputControl(serviceEndpoint, controlOperation);
	}

	/**
	 * Mirrors the code-to-action table of dataThroughputControl exactly, and rejects unknown codes
	 * the same way.
	 */
	public ServiceEndpointPerformanceLog performanceControl(final ServiceEndpoint serviceEndpoint, final int controlOperation) throws AdminServiceException {
		switch (controlOperation) {
			case 32:
				WaspSecurity.checkPermission(new WSMonitoringPermission(serviceEndpoint.path, 4));
				break;
			case 128:
				WaspSecurity.checkPermission(new WSMonitoringPermission(serviceEndpoint.path, 1));
				break;
			case 1024:
				WaspSecurity.checkPermission(new WSMonitoringPermission(serviceEndpoint.path, 2));
				break;
			case 8192:
				WaspSecurity.checkPermission(new WSMonitoringPermission(serviceEndpoint.path, 8));
				break;
			default:
				throw (new AdminServiceException("Unknown control operation."));
		}
		return super.performanceControl(serviceEndpoint, controlOperation);
	}


	/**
	 * No permission is checked, so any caller can read the server version.
	 */
	public Version getServerVersion() {
		return super.getServerVersion();
	}

	public ServiceInstanceInfo getServiceInstance(final ServiceInstance serviceInstance) throws AdminServiceException {
		// The check is keyed by the instance name from getServiceInstanceName rather than by an
		// endpoint path, using WSConfigPermission action 1.
		WaspSecurity.checkPermission(new WSConfigPermission(getServiceInstanceName(serviceInstance), 1));
		return super.getServiceInstance(serviceInstance);
	}

	public ServiceEndpointInfo[] getServiceInstanceEndpoints(final ServiceInstance serviceInstance) throws AdminServiceException {
		// Fetches the full endpoint list first and then filters it by each endpoint path. The
		// caller gets only the endpoints for which WSConfigPermission action 1 passes, rather than
		// an error.
		ServiceEndpointInfo[] serviceEndpointInfos = super.getServiceInstanceEndpoints(serviceInstance);
		return accessControllerFilter (serviceEndpointInfos);
	}

	public ServiceInstanceInfo[] getServiceInstances() throws AdminServiceException {
		// Denied instances are dropped silently, so a caller with no rights receives an empty
		// array, not an exception.
		ServiceInstanceInfo[] serviceInstanceInfos = super.getServiceInstances();
		return accessControllerFilter (serviceInstanceInfos);
	}

	public ServiceEndpointInfo[] getServiceInstancesEndpoints(final ServiceInstance[] serviceInstances) throws AdminServiceException {
		// Applies the same per-endpoint filtering as getServiceInstanceEndpoints to the combined
		// list for all the given instances.
		final ServiceEndpointInfo[] infos = super.getServiceInstancesEndpoints(serviceInstances);
		return accessControllerFilter(infos);
	}

	public ServiceEndpointInfo getServiceEndpoint(final ServiceEndpoint serviceEndpoint) throws AdminServiceException {
		// Access to a single endpoint is decided by its owning service instance name, not by the
		// endpoint path. This differs from the security and monitoring methods, which use the
		// path.
		String serviceName = this.getServiceInstanceName(serviceEndpoint.serviceInstance);
		WaspSecurity.checkPermission(new WSConfigPermission(serviceName, 1));
		return super.getServiceEndpoint(serviceEndpoint);
	}

	public org.ixretia.wasp.admin.Package getPackage(final ServiceInstance serviceInstance) throws AdminServiceException {
		// A null instance or a null context returns null without any permission check.
		if ((serviceInstance == null) || (serviceInstance.context == null)) {
			return null;
		}
		// Scans the packages of the instance's context for the one that contains the instance. The
		// permission name is built from that package's context, target namespace and name through
		// DescriptorConverter.encodeName. The superclass is called only after that check passes.
		final PackageInfo[] packageInfos = packageRepository.getPackages(serviceInstance.context);
		for (int i = 0; i < packageInfos.length; i++) {
			if (this.detectServiceWithinPackage(packageInfos[i], serviceInstance)) {
				String packageName = DescriptorConverter.encodeName(packageInfos[i].pckg.context, packageInfos[i].pckg.targetNamespace, packageInfos[i].pckg.name);
				WaspSecurity.checkPermission(new WASPGetPermission(packageName));
				return super.getPackage(serviceInstance);
			}
		}
		// When no package contains the instance, returns null without checking any permission or
		// calling the superclass.
		return null;
	}

	/**
	 * Codes 2 and 4 require WSConfigPermission action 2, and code 32 requires action 1, all on the
	 * endpoint path. Any other code throws.
	 */
	public boolean polymorphismControl(final ServiceEndpoint serviceEndpoint, final int controlOperation) throws AdminServiceException {
		switch (controlOperation) {
			case 2:
				WaspSecurity.checkPermission(new WSConfigPermission(serviceEndpoint.path, 2));
				break;
			case 4:
				WaspSecurity.checkPermission(new WSConfigPermission(serviceEndpoint.path, 2));
				break;
			case 32:
				WaspSecurity.checkPermission(new WSConfigPermission(serviceEndpoint.path, 1));
				break;
			default:
				throw (new AdminServiceException("Unknown control operation."));
		}
		return super.polymorphismControl(serviceEndpoint, controlOperation);
	}

	/**
	 * Code 32 needs WSBManagePermission action 1, while codes 128 and 1024 need action 2.
	 * maxMessageLength is only forwarded to the superclass.
	 */
	public int messageSizeInterceptorControl(final ServiceEndpoint serviceEndpoint, final int controlOperation, int maxMessageLength) throws AdminServiceException {
		switch (controlOperation) {
			case 32:
				WaspSecurity.checkPermission(new WSBManagePermission(serviceEndpoint.path, 1));
				break;
			case 128:
				WaspSecurity.checkPermission(new WSBManagePermission(serviceEndpoint.path, 2));
				break;
			case 1024:
				WaspSecurity.checkPermission(new WSBManagePermission(serviceEndpoint.path, 2));
				break;
			default:
				throw (new AdminServiceException("Unknown control operation."));
		}
		return super.messageSizeInterceptorControl(serviceEndpoint, controlOperation, maxMessageLength);
	}

	public int serviceInstanceStateControl(final ServiceInstance serviceInstance, final int controlOperation) throws AdminServiceException {
		// The instance name is resolved once and used for whichever state action the code selects.
		String serviceName = this.getServiceInstanceName(serviceInstance);
		// The code selects the state action: 2 to 1, 4 to 2, 8 to 8, 16 to 16 and 32 to 4. Codes
		// 2, 4, 8 and 16 check the same actions as enableServiceInstance, disableServiceInstance,
		// startServiceInstance and stopServiceInstance below, so both routes are gated alike.
		switch (controlOperation) {
			case 2:
				WaspSecurity.checkPermission(new WSStatePermission(serviceName, 1));
				break;
			case 4:
				WaspSecurity.checkPermission(new WSStatePermission(serviceName, 2));
				break;
			case 8:
				WaspSecurity.checkPermission(new WSStatePermission(serviceName, 8));
				break;
			case 16:
				WaspSecurity.checkPermission(new WSStatePermission(serviceName, 16));
				break;
			case 32:
				WaspSecurity.checkPermission(new WSStatePermission(serviceName, 4));
				break;
			default:
				throw (new AdminServiceException("Unknown control operation."));
		}
		return super.serviceInstanceStateControl(serviceInstance, controlOperation);
	}

	public IpFilterInfo ipFilterInterceptorControl(final ServiceEndpoint serviceEndpoint, final int controlOperation, final boolean allowedByDefault, final IpFilterRule[] ipFilterRules) throws AdminServiceException {
		// The default branch does not reject an unknown code. It requires WSBManagePermission
		// action 2 and still delegates. Only code 32 passes with action 1; codes 128, 1024, 65536,
		// 131072 and any other value need action 2.
		switch (controlOperation) {
			case 32:
				WaspSecurity.checkPermission(new WSBManagePermission(serviceEndpoint.path, 1));
				break;
			case 128:
				WaspSecurity.checkPermission(new WSBManagePermission(serviceEndpoint.path, 2));
				break;
			case 1024:
				WaspSecurity.checkPermission(new WSBManagePermission(serviceEndpoint.path, 2));
				break;
			case 65536:
				WaspSecurity.checkPermission(new WSBManagePermission(serviceEndpoint.path, 2));
				break;
			case 131072:
				WaspSecurity.checkPermission(new WSBManagePermission(serviceEndpoint.path, 2));
				break;
			default:
				WaspSecurity.checkPermission(new WSBManagePermission(serviceEndpoint.path, 2));
				break;
		}
		return super.ipFilterInterceptorControl(serviceEndpoint, controlOperation, allowedByDefault, ipFilterRules);
	}


	public InterceptorInfo[] interceptorControl(final ServiceEndpoint serviceEndpoint, final int controlOperation, final InterceptorInfo interceptorInfo) throws AdminServiceException {
		// Codes 32 and 64 need WSBManagePermission action 1, and codes 128, 1024 and 2048 need
		// action 2. Code 16384 is checked against WSConfigPermission action 2 instead. Any other
		// code throws.
		switch (controlOperation) {
			case 32:
				WaspSecurity.checkPermission(new WSBManagePermission(serviceEndpoint.path, 1));
				break;
			case 64:
				WaspSecurity.checkPermission(new WSBManagePermission(serviceEndpoint.path, 1));
				break;
			case 128:
				WaspSecurity.checkPermission(new WSBManagePermission(serviceEndpoint.path, 2));
				break;
			case 1024:
				WaspSecurity.checkPermission(new WSBManagePermission(serviceEndpoint.path, 2));
				break;
			case 2048:
				WaspSecurity.checkPermission(new WSBManagePermission(serviceEndpoint.path, 2));
				break;
			case 16384:
				WaspSecurity.checkPermission(new WSConfigPermission(serviceEndpoint.path, 2));
				break;
			default:
				throw (new AdminServiceException("Unknown control operation."));
		}

		return super.interceptorControl(serviceEndpoint, controlOperation, interceptorInfo);
	}


	public void enableServiceInstance(final ServiceInstance serviceInstance) throws AdminServiceException {
		String serviceName = this.getServiceInstanceName(serviceInstance);
		// Checks WSStatePermission action 1 on the instance name, the same check
		// serviceInstanceStateControl makes for code 2.
		WaspSecurity.checkPermission(new WSStatePermission(serviceName, 1));
		super.enableServiceInstance(serviceInstance);
	}


	public void disableServiceInstance(final ServiceInstance serviceInstance) throws AdminServiceException {
		String serviceName = this.getServiceInstanceName(serviceInstance);
		// Checks action 2, matching serviceInstanceStateControl with code 4.
		WaspSecurity.checkPermission(new WSStatePermission(serviceName, 2));
		super.disableServiceInstance(serviceInstance);
	}

	public void startServiceInstance(final ServiceInstance serviceInstance) throws AdminServiceException {
		String serviceName = this.getServiceInstanceName(serviceInstance);
		// Checks action 8, matching serviceInstanceStateControl with code 8.
		WaspSecurity.checkPermission(new WSStatePermission(serviceName, 8));
		super.startServiceInstance(serviceInstance);
	}

	public void stopServiceInstance(final ServiceInstance serviceInstance) throws AdminServiceException {
		String serviceName = this.getServiceInstanceName(serviceInstance);
		// Checks action 16, matching serviceInstanceStateControl with code 16.
		WaspSecurity.checkPermission(new WSStatePermission(serviceName, 16));
		super.stopServiceInstance(serviceInstance);
	}

	/**
	 * Filters the array of service instance info according to the Java security.
	 */
	private ServiceInstanceInfo[] accessControllerFilter(final ServiceInstanceInfo[] serviceInstanceInfos) {
		// A null input returns null, and null entries are skipped before getServiceInstanceName is
		// called on them.
		if (serviceInstanceInfos == null) return null;

		ArrayList result = new ArrayList();

		for (int i = 0; i < serviceInstanceInfos.length; i++) {
			if (serviceInstanceInfos[i] == null) continue;
			String serviceName = getServiceInstanceName(serviceInstanceInfos[i].serviceInstance);
			// A denied check throws AccessControlException, which is caught per entry so that one
			// hidden instance does not stop the listing. For example, with three entries where
			// only the second is denied, the result holds the first and third in their original
			// order.
			try {
				WaspSecurity.checkPermission(new WSConfigPermission(serviceName, 1));
				result.add(serviceInstanceInfos[i]);
			} catch (AccessControlException e) {
				// Don't propagate this exception. Just ignore this service instance info.
			}
		}

		/* reformat as an array */
		return (ServiceInstanceInfo[]) result.toArray(new ServiceInstanceInfo[0]);
	}


	/**
	 * Filters the array of service endpoint according to the Java security.
	 */
	private ServiceEndpointInfo[] accessControllerFilter(final ServiceEndpointInfo[] serviceEndpointInfos) {
		// Follows the same rules as the instance filter: null input returns null, null entries are
		// skipped, and the result is a new array in input order, possibly empty.
		if (serviceEndpointInfos == null) return null;

		ArrayList result = new ArrayList();

		for (int i = 0; i < serviceEndpointInfos.length; i++) {
			if (serviceEndpointInfos[i] == null) continue;
			String serviceEndpointPath = serviceEndpointInfos[i].serviceEndpoint.path;
			try {
				// Each endpoint path is checked separately, so two endpoints of one instance can
				// be kept or dropped independently.
				WaspSecurity.checkPermission(new WSConfigPermission(serviceEndpointPath, 1));
				result.add(serviceEndpointInfos[i]);
			} catch (AccessControlException e) {
				// Don't propagate this exception. Just ignore this service endpoint info.
			}
		}

		/* reformat as an array */
		return (ServiceEndpointInfo[]) result.toArray(new ServiceEndpointInfo[0]);
	}

    /**
     * Returns the metadata of all manageable services in the container.
     */
	public PrefsMetadata[] getPrefsMetadata() throws AdminServiceException {
	    // Listing the metadata needs no permission; only reading or writing the preferences
	    // themselves is checked.
	    return super.getPrefsMetadata();
    }

    /**
     * Returns an <code>Element</code> containing the preferences of the service as bean.
     */
	public Element getPreferences(PrefsMetadata prefs) throws AdminServiceException {
    	// Requires java.security.AllPermission, the broadest Java permission, so only callers
    	// granted everything can read service preferences.
    	WaspSecurity.checkPermission(new AllPermission());
	    return super.getPreferences(prefs);
	}

    /**
     * Sets the preferences of the service bean from the content of the <code>Element</code>.
     *
     * @param prefs - Preference Metadata.
     * @param elem - bean preferences stored in an <code>Element</code>.
     * @return an Array of errors. If the returned array is empty there were no errors.
     */
	public String[] setPreferences(PrefsMetadata prefs, Element elem) throws AdminServiceException {
    	// Applies the same AllPermission requirement as getPreferences. The error array comes
    	// straight from the superclass.
    	WaspSecurity.checkPermission(new AllPermission());
	    return super.setPreferences(prefs, elem);
	}

    /**
     * Sets the preferences of the service bean from the content of the <code>Element</code>.
     *
     * @param beanMetadata - Preference Metadata.
     * @param beanDOM - Preference bean data.
     * @param endpoint - Endpoint for which the preference is set.
     * @return an Array of errors. If the returned array is empty there were no errors.
     */
	public String[] setEndpointPreferences(PrefsMetadata beanMetadata, Element beanDOM, ServiceEndpoint endpoint)
		throws AdminServiceException {

		// Endpoint preferences are gated by WSSecurityMechsPermission on the endpoint path instead
		// of AllPermission. This method uses action 2, and getEndpointPreferences uses action 1.
		WaspSecurity.checkPermission(new WSSecurityMechsPermission(endpoint.path, 2));
		return super.setEndpointPreferences(beanMetadata, beanDOM, endpoint);
	}

    /**
     * Returns an <code>Element</code> containing the preferences of the given endpoint.
     */
	public Element getEndpointPreferences(PrefsMetadata beanMetadata, ServiceEndpoint endpoint) throws AdminServiceException {
		// Uses action 1, the same check as the other endpoint security getters such as
		// isAuthorizationRequired.
		WaspSecurity.checkPermission(new WSSecurityMechsPermission(endpoint.path, 1));
		return super.getEndpointPreferences(beanMetadata, endpoint);
	}

    /**
     * Returns the metadata of all manageable services in the container.
     *
     * The list is limited to the preferences which can be managed for individual
     * endpoints.
     */
	public PrefsMetadata[] getEndpointPrefsMetadata() throws AdminServiceException {
	    // Like getPrefsMetadata, returns the metadata with no permission check.
	    return super.getEndpointPrefsMetadata();
	}
}
