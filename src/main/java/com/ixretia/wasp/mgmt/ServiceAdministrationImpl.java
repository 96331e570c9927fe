package com.ixretia.wasp.mgmt;

import com.garnetor.debug.Category;
import com.garnetor.wasp.server.config.ServiceInstanceConfig;
import com.ixretia.wasp.admin.utils.WsdlHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.InterceptorInfo;
import org.ixretia.wasp.admin.IpFilterInfo;
import org.ixretia.wasp.admin.IpFilterRule;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.admin.ServiceEndpointInfo;
import org.ixretia.wasp.admin.ServiceInstance;
import org.ixretia.wasp.admin.ServiceInstanceInfo;
import org.ixretia.wasp.admin.Version;
import org.ixretia.wasp.mgmt.ServiceAdministration;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceState;

/**
 * Process-wide singleton that administers the service instances and endpoints currently registered
 * in the runtime Registry. Enable and disable act on the live instance and then record the
 * disabled flag in its persistent configuration when it has one.
 */
public class ServiceAdministrationImpl extends MgmtService implements ServiceAdministration {

    Category cat = Category.getCategory(ServiceAdministrationImpl.class.getName());

    private static ServiceAdministrationImpl instance;
    /**
     * Timeout handed to waitForState after every enable, disable and kill.
     */
    private static long SERVICE_STATE_TIMEOUT = 2000;

    /**
     * The class lock makes concurrent first calls share one lazily created instance.
     */
    public static ServiceAdministrationImpl getInstance() {
        synchronized (ServiceAdministrationImpl.class) {
            if (instance == null) {
                instance = new ServiceAdministrationImpl();
            }
            return instance;
        }
    }

	private ServiceAdministrationImpl() {}

    /**
     * Returns version number of Ixretia WASP Java Server.
     * @return Ixretia WASP Java Server version number
     */
    @Override
    public Version getServerVersion() {
        // Only the Java and operating system fields come from the running platform. The product
        // name and version strings are fixed.
        return new Version("WASP", "WSO2 SOA Enablement Server for Java",
                "SSJ-6.6-20090827-1616", "6.6", "6.6",
                org.ixretia.wasp.Version.javaVersion,
                org.ixretia.wasp.Version.osName, org.ixretia.wasp.Version.osVersion);
    }

    /**
     * Returns info about all available service instances.
     * @return info about all available service instances
     */
    @Override
    public ServiceInstanceInfo[] getServiceInstances() throws AdminServiceException {

        // A null registry result is reported as an empty array rather than null.
        ServiceEndpoint[] serviceEndpoints = Registry.getServiceEndpoints();
        if (serviceEndpoints == null) {
            return new ServiceInstanceInfo[0];
        }

        // Several endpoints can belong to one service instance, so infos are deduplicated through
        // contains, which relies on ServiceInstanceInfo.equals. The first occurrence keeps its
        // position. The linear contains makes the loop quadratic in the number of endpoints.
        Collection ret = new Vector();
        for (int i = 0; i < serviceEndpoints.length; i++) {
            ServiceEndpoint serviceEndpoint = serviceEndpoints[i];
            ServiceInstanceInfo	instance = serviceInstanceToInfo(serviceEndpoint.getServiceInstance());
            if (!ret.contains(instance)) {
                ret.add(instance);
            }
        }
        return (ServiceInstanceInfo[])ret.toArray(new ServiceInstanceInfo[0]);
    }


    /**
     * Returns info about specific service instance.
     * @param serviceInstance service instance descriptor (name or namespace or both)
     * @return info about service instance
     */
    @Override
    public ServiceInstanceInfo getServiceInstance(ServiceInstance serviceInstance) throws AdminServiceException {
        cat.debug("Entering getServiceInstance... ");

        // Scans every endpoint and converts the instance of the first one that matches the
        // descriptor. Later matches are ignored. Returns null, after a warning, when nothing
        // matches.
        ServiceEndpoint[] serviceEndpoints = Registry.getServiceEndpoints();

        // gets all service instances.
        for (int i = 0; i < serviceEndpoints.length; i++) {
            ServiceEndpoint serviceEndpoint = serviceEndpoints[i];
            org.ixretia.wasp.webservice.ServiceInstance serviceInstanceRT = serviceEndpoint.getServiceInstance();
            if (serviceInstanceRT != null && compareInstances(serviceInstance, serviceInstanceRT)) {
                return serviceInstanceToInfo(serviceInstanceRT);
            }
        }
        cat.warn(serviceInstance + " not found in runtime.");
        return null;
    }

    /**
     * Manages lifecycle of specific service instances.
     * @param serviceInstance service instance descriptor
     * @param controlOperation code of operation to be performed
     * @return current state of operated service instance
     * @see ServiceAdministration for list of operations codes
     */
    @Override
    public int serviceInstanceStateControl(ServiceInstance serviceInstance, int controlOperation) throws AdminServiceException {
        org.ixretia.wasp.webservice.ServiceInstance rtServiceInstance = getRTServiceInstance(serviceInstance);

        if (serviceInstance == null) {
            throw new AdminServiceException("Service instance can't be null!");
        }

        // Codes 2, 4, 8 and 16 enable, disable, start and stop the instance, then return -1. Code
        // 32 changes nothing and returns the runtime state. Any other code throws.
        switch(controlOperation) {
            case 2:
                enableServiceInstance(serviceInstance);
                break;
            case 4:
                disableServiceInstance(serviceInstance);
                break;
            case 8:
                startServiceInstance(serviceInstance);
                break;
            case 16:
                stopServiceInstance(serviceInstance);
                break;
            case 32:
                if (rtServiceInstance == null) {
                    throw new AdminServiceException(serviceInstance + " not found in runtime");
                }
                return rtServiceInstance.getState();
            default:
                throw new AdminServiceException("Unknown control operation.");
        }
        return -1;
    }


    /**
     * Enables service instance.
     * @param serviceInstance service instance descriptor
     */
    @Override
    public void enableServiceInstance(ServiceInstance serviceInstance) throws AdminServiceException {
        cat.debug("Entering enableServiceInstance...");

        org.ixretia.wasp.webservice.ServiceInstance serviceRTInstance = getRTServiceInstance(serviceInstance);

        if (serviceRTInstance == null) {
            throw new AdminServiceException(serviceInstance + " not found in runtime");
        }

        // The order matters: enable, wait for the state, and only then persist disabled=false. If
        // enable or waitForState throws, the persistent flag stays as it was and the failure is
        // wrapped.
        try {
            serviceRTInstance.enable();
            serviceRTInstance.waitForState(12, SERVICE_STATE_TIMEOUT);
            persistentServiceInstanceState(serviceRTInstance, false);
        } catch (Exception e) {
            throw new AdminServiceException("Unable to enable service instance " + serviceRTInstance, e);
        }
    }

    /**
     * Starts service instance.
     * @param serviceInstance service instance descriptor
     */
    @Override
    public void startServiceInstance(ServiceInstance serviceInstance) throws AdminServiceException {
        cat.debug("Entering startServiceInstance...");
        // Starting is implemented purely as enabling, including its wait and its persistence step.
        enableServiceInstance(serviceInstance);
    }

    /**
     * Disables service instance.
     * @param serviceInstance service instance descriptor
     */
    @Override
    public void disableServiceInstance(ServiceInstance serviceInstance) throws AdminServiceException {
        cat.debug("Entering disableServiceInstance...");

        org.ixretia.wasp.webservice.ServiceInstance serviceRTInstance = getRTServiceInstance(serviceInstance);

        if (serviceRTInstance == null) {
            throw new AdminServiceException(serviceInstance + " not found in runtime");
        }
        // Same order as enabling: the persistent flag becomes disabled=true only after the
        // instance has reached the awaited state.
        try {
            serviceRTInstance.disable();
            serviceRTInstance.waitForState(ServiceState.DISABLED, SERVICE_STATE_TIMEOUT);
            persistentServiceInstanceState(serviceRTInstance, true);
        } catch (Exception e) {
            throw new AdminServiceException("Unable to enable service instance " + serviceRTInstance, e);
        }
    }

    /**
     * Writes the disabled flag into the instance's persistent configuration. An instance without
     * one only gets a warning, so the runtime change stands but is not recorded.
     */
    private void persistentServiceInstanceState(org.ixretia.wasp.webservice.ServiceInstance serviceRTInstance, boolean disabled) {
        Configurable configurable = serviceRTInstance.getConfigurable();
        if (configurable != null) {
            ServiceInstanceConfig instanceConfig = (ServiceInstanceConfig) configurable.narrow(ServiceInstanceConfig.class);
            instanceConfig.setDisabled(disabled);
        } else {
            cat.warn(serviceRTInstance + " has no persistent configuration.");
        }
    }

    /**
     * Stops service instance.
     * @param serviceInstance service instance descriptor
     */
    @Override
    public void stopServiceInstance(ServiceInstance serviceInstance) throws AdminServiceException {
        cat.debug("Entering stopServiceInstance...");

        org.ixretia.wasp.webservice.ServiceInstance serviceRTInstance = getRTServiceInstance(serviceInstance);

        if (serviceRTInstance == null) {
            throw new AdminServiceException(serviceInstance + " not found in runtime");
        }

        // Stopping kills the instance and waits for the same state code as disabling. Unlike
        // disabling, it never touches the persisted disabled flag.
        try {
            serviceRTInstance.kill();
            serviceRTInstance.waitForState(ServiceState.DISABLED, SERVICE_STATE_TIMEOUT);
        } catch (Exception e) {
            throw new AdminServiceException("Unable to enable service instance " + serviceRTInstance, e);
        }
    }

    /**
     * Returns list of endpoints related to specific service instance.
     * @param serviceInstance service instance descriptor
     * @return list of endpoints related to specific service instance
     */
    @Override
    public ServiceEndpointInfo[] getServiceInstanceEndpoints(ServiceInstance serviceInstance) throws AdminServiceException {
        cat.debug("Entering getServiceInstancesEndpoints... ");

        // Every matching endpoint is collected, in registry order and without deduplication.
        // Endpoints whose info conversion yields null are skipped.
        Collection ret = new Vector();
        ServiceEndpoint[] serviceEndpoints = Registry.getServiceEndpoints();

        // gets all service instances.
        for (int i = 0; i < serviceEndpoints.length; i++) {
            ServiceEndpoint serviceEndpoint = serviceEndpoints[i];
            org.ixretia.wasp.webservice.ServiceInstance serviceInstanceRT = serviceEndpoint.getServiceInstance();
            if (serviceInstanceRT != null && compareInstances(serviceInstance, serviceInstanceRT)) {
                ServiceEndpointInfo serviceEndpointInfo = serviceEndpointToInfo(serviceEndpoint);
                if (serviceEndpointInfo != null) {
                    cat.debug("  " + serviceEndpointInfo);
                    ret.add(serviceEndpointInfo);
                }
            }
        }

        return (ServiceEndpointInfo[])ret.toArray(new ServiceEndpointInfo[0]);
    }

    /**
     * Returns list of endpoint operations related to service endpoint associated with specified endpoint path.
     * @param endpointPath endpoint path
     * @return list of endpoint operations
     */
    @Override
    public String[] getEndpointOperations(String endpointPath) throws AdminServiceException {
        cat.debug("Entering getEndpointOperations...");

        Definition def;
        try {
            // Any exception from the lookup or from reading the WSDL, including a
            // NullPointerException thrown by the chained call, becomes an AdminServiceException.
            def = Registry.getServiceEndpoint(endpointPath).getWSDL();
        } catch (Exception e) {
            throw new AdminServiceException("Cannot retrieve WSDL", e);
        }
        // Only local parts are returned. Operations whose local names match but whose namespaces
        // differ therefore appear as identical strings: {ns1}echo and {ns2}echo both give "echo".
        QName[] operations = WsdlHelper.extractWsdlOperationsQNames(def, null);
        // No operations, or a null result, is reported as an empty array, never null.
        if (operations == null || operations.length == 0) {
            return new String[0];
        } else {
            String[] retVal = new String[operations.length];
            for(int i = 0; i< operations.length; i++) {
                retVal[i] = operations[i].getLocalPart();
            }
            return retVal;
        }

    }

    /**
     * Returns list of endpoints related to specific service instances.
     * @param serviceInstances array of service instance descriptors
     * @return list of endpoints related to specific service instances
     */
    @Override
    public ServiceEndpointInfo[] getServiceInstancesEndpoints(ServiceInstance[] serviceInstances) throws AdminServiceException {

        // Results are keyed by endpoint path, so an endpoint that matches several of the given
        // descriptors is listed once. For example, descriptors A and B both matching /x yield one
        // entry. HashMap gives the result no particular order.
        Map ret = new HashMap();
        ServiceEndpoint[] serviceEndpoints = Registry.getServiceEndpoints();

        for (int i = 0; i < serviceEndpoints.length; i++) {
            ServiceEndpoint serviceEndpoint = serviceEndpoints[i];
            for (int j = 0; j < serviceInstances.length; j++) {
                ServiceInstance serviceInstance = serviceInstances[j];
                org.ixretia.wasp.webservice.ServiceInstance serviceInstanceRT = serviceEndpoint.getServiceInstance();
                if (serviceInstanceRT != null && compareInstances(serviceInstance, serviceInstanceRT)) {
                    ServiceEndpointInfo serviceEndpointInfo = serviceEndpointToInfo(serviceEndpoint);
                    if (serviceEndpointInfo != null) {
                        ret.put(serviceEndpointInfo.serviceEndpoint.path, serviceEndpointInfo);
                    }
                }
            }
        }

        return (ServiceEndpointInfo[])ret.values().toArray(new ServiceEndpointInfo[0]);
    }

    /**
     * Returns info about specific service endpoint.
     * @param serviceEndpoint service endpoint descriptor
     * @return info about specific service endpoint
     */
    @Override
    public ServiceEndpointInfo getServiceEndpoint(org.ixretia.wasp.admin.ServiceEndpoint serviceEndpoint) throws AdminServiceException {
        cat.debug("Entering getServiceEndpoint...");

        // An endpoint that is not found in the runtime gives null rather than an exception.
        org.ixretia.wasp.webservice.ServiceEndpoint endpoint = getRTServiceEndpoint(serviceEndpoint);

        if (endpoint != null) {
            return serviceEndpointToInfo(endpoint);
        }
        return null;
    }

    /**
     * Manages interceptor chain of specific service endpoint.
     * @param serviceEndpoint service endpoint descriptor
     * @param controlOperation code of operation to be performed
     * @param interceptorInfo interceptor descriptor to be researched for
     * @return array of descriptors of new interceptor chain
     * @see ServiceAdministration for list of operations codes
     */
    @Override
    public InterceptorInfo[] interceptorControl(org.ixretia.wasp.admin.ServiceEndpoint serviceEndpoint, int controlOperation, InterceptorInfo interceptorInfo) throws AdminServiceException {
        // Interceptor chain, message size, IP filter and polymorphism handling are delegated
        // unchanged to their own control singletons.
        return InterceptorControl.getInstance().interceptorControl(serviceEndpoint, controlOperation, interceptorInfo);
    }

    /**
     * Manages setup of message size interceptor.
     * @param serviceEndpoint service endpoint descriptor
     * @param controlOperation code of operation to be performed
     * @param maxMessageLength new max allowed message length
     * @return new max allowed message length
     * @see ServiceAdministration for list of operations codes
     */
    @Override
    public int messageSizeInterceptorControl(org.ixretia.wasp.admin.ServiceEndpoint serviceEndpoint, int controlOperation, int maxMessageLength) throws AdminServiceException {
        return InterceptorControl.getInstance().messageSizeInterceptorControl(serviceEndpoint, controlOperation, maxMessageLength);
    }

    /**
     * Manages setup of IP filter interceptor.
     * @param serviceEndpoint service endpoint descriptor
     * @param controlOperation code of operation to be performed
     * @param allowedByDefault default behaviour for addresses that don't match the rules (true means allowed)
     * @param ipFilterRules new ip filter rules
     * @return new ip filter propeties
     * @see ServiceAdministration for list of operations codes
     */
    @Override
    public IpFilterInfo ipFilterInterceptorControl(org.ixretia.wasp.admin.ServiceEndpoint serviceEndpoint, int controlOperation, boolean allowedByDefault, IpFilterRule[] ipFilterRules) throws AdminServiceException {
        cat.debug("entering ipFilterInterceptorControl...");
        return InterceptorControl.getInstance().ipFilterInterceptorControl(serviceEndpoint, controlOperation, allowedByDefault, ipFilterRules);
    }

    /**
     * Returns info about package related to specific service insance.
     * @param serviceInstance service instance descriptor
     * @return descriptor of package related to provided service instance
     */
    @Override
    public org.ixretia.wasp.admin.Package getPackage(ServiceInstance serviceInstance) throws AdminServiceException {
        cat.debug("Entering getPackage");
        // A null descriptor is an error, whereas a descriptor without a context simply yields null
        // without consulting the repository.
        if (serviceInstance == null) {
            throw new AdminServiceException("Provided service instance descriptor is null.");
        }

        // to get package for this context is allowed only if context is specified
        if (serviceInstance.context == null) {
            // context has not been specified
            return null;
        }

        // A null package list is an error, while an empty list just falls through to null below.
        PackageInfo[] packageInfos = packageRepository.getPackages(serviceInstance.context);
        if (packageInfos == null)
            throw new AdminServiceException("Unable to get packages from given context.");

        // The first package that contains the service wins, in the order returned by the
        // repository.
        for (int i = 0; i < packageInfos.length; i++) {
            if (detectServiceWithinPackage(packageInfos[i], serviceInstance)) {
                return packageInfos[i].pckg;
            }
        }

        return null;
    }

    /**
     * Manages polymorphism support of specific service endpoint.
     * @param serviceEndpoint service endpoint descriptor
     * @param controlOperation code of operation to be performed
     * @return polymorphism state
     * @see ServiceAdministration for list of operations codes
     */
    @Override
    public boolean polymorphismControl(org.ixretia.wasp.admin.ServiceEndpoint serviceEndpoint, int controlOperation) throws AdminServiceException {
        return PolymorphismControl.getInstance().polymorphismControl(serviceEndpoint, controlOperation);
    }
}
