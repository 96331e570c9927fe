/*
 * Answers administration queries, and makes a few edits, by reading and changing the server
 * configuration through an IConfigurator instead of talking to running services. Service instances
 * are "ServiceInstance" entries keyed by a name that DescriptorConverter encodes from context,
 * target namespace and name. Endpoints are "ServiceBinding" or "GetServiceBinding" entries whose
 * service class reference holds that same encoded name, and that shared string is the only link
 * between an endpoint and its instance. Enable, disable and polymorphism changes go through
 * setters on the configuration objects the configurator returns. Operations that need runtime
 * state always throw AdminServiceException.
 */
package com.ixretia.wasp.admin.utils;

import com.garnetor.wasp.server.config.ServiceBindingConfig;
import com.garnetor.wasp.server.config.ServiceInstanceConfig;
import com.ixretia.wasp.dd.DescriptorConverter;

import java.util.HashMap;

import org.garnetor.config.Configurable;
import org.garnetor.config.IConfigurator;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.InterceptorInfo;
import org.ixretia.wasp.admin.IpFilterInfo;
import org.ixretia.wasp.admin.IpFilterRule;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.admin.ServiceEndpointInfo;
import org.ixretia.wasp.admin.ServiceInstance;
import org.ixretia.wasp.admin.ServiceInstanceInfo;
import org.ixretia.wasp.admin.Version;
import org.ixretia.wasp.mgmt.ServiceAdministration;

/**
 * Service administration working directly on the server configuration;
 * runtime operations are not supported.
 */
public class ConfigServiceAdministration implements ServiceAdministration{
    /**
     * Names of the configuration sections queried through the configurator: instance entries,
     * POST-style bindings and GET bindings respectively.
     */
    private final static String SERVICE_INSTANCE = "ServiceInstance";
    private final static String POST_SERVICE_ENDPOINT = "ServiceBinding";
    private final static String GET_SERVICE_ENDPOINT = "GetServiceBinding";
    /**
     * When true, endpoint listings also scan the GET binding section, and lookups with
     * transportMethod 4 search it; if false, such lookups leave the binding null and end in the
     * "not found" exception.
     */
    private final static boolean CHECK_GET_SERVICE_ENDPOINTS = true;

    /**
     * Every query goes straight to this configurator; nothing is cached, so each call sees the
     * configuration as it is at that moment.
     */
    private IConfigurator configurator;

    public ConfigServiceAdministration(IConfigurator configurator) {
        this.configurator = configurator;
    }

    /**
     * Produces the key used both to look up instance entries and to compare against a binding's
     * service class reference, so it must agree with DescriptorConverter.decodeName used when
     * listing instances.
     */
    private static String encodeServiceInstance(ServiceInstance serviceInstance) {
        return DescriptorConverter.encodeName(serviceInstance.context, serviceInstance.targetNamespace, serviceInstance.name);
    }

    /**
     * All strings are fixed except the Java and operating system values, which come from
     * org.ixretia.wasp.Version at call time.
     */
    public Version getServerVersion() {
        return new Version("WASP",
                "WSO2 SOA Enablement Server for Java",
                "SSJ-6.6-20090827-1616",
                "6.6",
                "6.6",
                org.ixretia.wasp.Version.javaVersion,
                org.ixretia.wasp.Version.osName,
                org.ixretia.wasp.Version.osVersion);

    }

    public ServiceInstanceInfo[] getServiceInstances() throws AdminServiceException {
        // The section may hold entries that are not ServiceInstanceConfig; narrow yields null for
        // those and they are skipped, so the result can be shorter than sis.
        Configurable[] sis = configurator.getTopEntries(SERVICE_INSTANCE);
        ServiceInstanceInfo[] toRet = new ServiceInstanceInfo[sis.length];
        int realCnt = 0;
        // One holder is reused for the whole loop: decodeName overwrites its fields each time, and
        // they are copied into a new ServiceInstance before the next entry is decoded.
        DescriptorConverter.NameHolder holder = new DescriptorConverter.NameHolder();
        for (int i = 0; i < sis.length; i++) {
            ServiceInstanceConfig sc = (ServiceInstanceConfig)sis[i].narrow(ServiceInstanceConfig.class);
            if (sc != null) {
                DescriptorConverter.decodeName(sc.getName(), holder);
                // The two numeric arguments are always 0 here, as in getServiceInstance, since
                // only configuration data is read.
                ServiceInstanceInfo sii = new ServiceInstanceInfo(
                    new ServiceInstance(holder.context, holder.targetNamespace, holder.name),
                    0, 0);
                toRet[realCnt] = sii;
                realCnt++;
            }
        }

        // Trims the array to the entries that narrowed: e.g. 5 entries of which 3 are
        // ServiceInstanceConfig give an array of length 3; with none, an empty array is returned,
        // never null.
        if (realCnt != toRet.length) {
            ServiceInstanceInfo[] newToRet = new ServiceInstanceInfo[realCnt];
            System.arraycopy(toRet, 0, newToRet, 0, realCnt);
            toRet = newToRet;
        }

        return toRet;
    }

    /**
     * A missing instance yields null rather than an exception, unlike getServiceEndpoint, which
     * throws when its binding is absent.
     */
    public ServiceInstanceInfo getServiceInstance(ServiceInstance serviceInstance) throws AdminServiceException {
        if (serviceInstance == null) {
            throw new AdminServiceException("Service instance descriptor can't be null!");
        }
        if (serviceInstance.name == null) {
            throw new AdminServiceException("Service instance name can't be null!");
        }
        ServiceInstanceConfig sc =
                (ServiceInstanceConfig)configurator.getConfigurable(SERVICE_INSTANCE, encodeServiceInstance(serviceInstance));
        if (sc == null) {
            return null;
        } else {
            // The returned info wraps the caller's own descriptor; nothing is decoded back from
            // the configuration entry.
            return new ServiceInstanceInfo(serviceInstance, 0, 0);
        }
    }

    /**
     * Runtime state control is not available from configuration alone, so this and the other
     * unsupported methods below always throw.
     */
    public int serviceInstanceStateControl(ServiceInstance serviceInstance, int controlOperation) throws AdminServiceException {
        throw new AdminServiceException("serviceInstanceStateControl method is unsupported");
    }

    /**
     * Enabling an instance that has no configuration entry is silently ignored, as is disabling
     * one below.
     */
    public void enableServiceInstance(ServiceInstance serviceInstance) throws AdminServiceException {
        if (serviceInstance == null) {
            throw new AdminServiceException("Service instance descriptor can't be null!");
        }
        if (serviceInstance.name == null) {
            throw new AdminServiceException("Service instance name can't be null!");
        }
        ServiceInstanceConfig sc =
                (ServiceInstanceConfig)configurator.getConfigurable(SERVICE_INSTANCE, encodeServiceInstance(serviceInstance));
        if (sc == null) {
            return;
        }
        // Only the disabled flag changes; any running service is not touched by this class.
        sc.setDisabled(false);
    }

    public void disableServiceInstance(ServiceInstance serviceInstance) throws AdminServiceException {
        if (serviceInstance == null) {
            throw new AdminServiceException("Service instance descriptor can't be null!");
        }
        if (serviceInstance.name == null) {
            throw new AdminServiceException("Service instance name can't be null!");
        }
        ServiceInstanceConfig sc =
                (ServiceInstanceConfig)configurator.getConfigurable(SERVICE_INSTANCE, encodeServiceInstance(serviceInstance));
        if (sc == null) {
            return;
        }
        sc.setDisabled(true);
    }

    public void startServiceInstance(ServiceInstance serviceInstance) throws AdminServiceException {
        throw new AdminServiceException("startServiceInstance method is unsupported");
    }

    public void stopServiceInstance(ServiceInstance serviceInstance) throws AdminServiceException {
         throw new AdminServiceException("stopServiceInstance method is unsupported");
    }

    /**
     * Collects the instance's POST bindings first and then, when enabled, its GET bindings, so the
     * result lists all POST endpoints before any GET endpoint.
     */
    public ServiceEndpointInfo[] getServiceInstanceEndpoints(ServiceInstance serviceInstance) throws AdminServiceException {
        if (serviceInstance == null) {
            throw new AdminServiceException("Service instance descriptor can't be null!");
        }
        if (serviceInstance.name == null) {
            throw new AdminServiceException("Service instance name can't be null!");
        }
        // Starts with room for two and doubles when full: the third match grows it to 4 and the
        // fifth to 8; the final trim drops unused slots.
        ServiceEndpointInfo[] toRet = new ServiceEndpointInfo[2];

        Configurable[] ses = configurator.getTopEntries(POST_SERVICE_ENDPOINT);
        int realCnt = 0;

        String encodedName = encodeServiceInstance(serviceInstance);

        for(int i = 0; i < ses.length; i++) {
            ServiceBindingConfig sbc = (ServiceBindingConfig)ses[i].narrow(ServiceBindingConfig.class);
            // Bindings are matched purely by string equality between their service class reference
            // and the encoded instance name.
            if (sbc != null && sbc.getServiceClassRef().equals(encodedName)) {
                // A failure while reading the debug flag counts as false, so one faulty binding
                // does not abort the whole listing.
                boolean debug;
                try {
                    debug = sbc.isDebug();
                } catch (Exception e) {
                    debug = false;
                }
                ServiceEndpointInfo sei =
                        new ServiceEndpointInfo(new ServiceEndpoint(sbc.getName(), serviceInstance), debug);

                if (realCnt == toRet.length) {
                    ServiceEndpointInfo[] newToRet = new ServiceEndpointInfo[realCnt * 2];
                    System.arraycopy(toRet, 0, newToRet, 0, realCnt);
                    toRet = newToRet;
                }
                toRet[realCnt] = sei;
                realCnt++;
            }
        }

        if (CHECK_GET_SERVICE_ENDPOINTS) {
            ses = configurator.getTopEntries(GET_SERVICE_ENDPOINT);
            for(int i = 0; i < ses.length; i++) {
                ServiceBindingConfig sbc = (ServiceBindingConfig)ses[i].narrow(ServiceBindingConfig.class);
                if (sbc != null && sbc.getServiceClassRef().equals(encodedName)) {
                    boolean debug;
                    try {
                        debug = sbc.isDebug();
                    } catch (Exception e) {
                        debug = false;
                    }
                    // The same binding name can exist in both sections; transportMethod 4 is what
                    // later lets getServiceEndpoint and polymorphismControl search the GET
                    // section.
                    ServiceEndpoint se = new ServiceEndpoint(sbc.getName(), serviceInstance);
                    // GET transport
                    se.transportMethod = 4;
                    ServiceEndpointInfo sei = new ServiceEndpointInfo(se, debug);

                    if (realCnt == toRet.length) {
                        ServiceEndpointInfo[] newToRet = new ServiceEndpointInfo[realCnt * 2];
                        System.arraycopy(toRet, 0, newToRet, 0, realCnt);
                        toRet = newToRet;
                    }
                    toRet[realCnt] = sei;
                    realCnt++;
                }
            }
        }

        // With no matching bindings the result is an empty array, not null.
        if (realCnt != toRet.length) {
            ServiceEndpointInfo[] newToRet = new ServiceEndpointInfo[realCnt];
            System.arraycopy(toRet, 0, newToRet, 0, realCnt);
            toRet = newToRet;
        }

        return toRet;
    }

    /**
     * Batch form of getServiceInstanceEndpoints: a map from encoded name to descriptor lets each
     * binding be matched with one lookup instead of comparing it against every requested instance.
     */
    public ServiceEndpointInfo[] getServiceInstancesEndpoints(ServiceInstance[] serviceInstances) throws AdminServiceException {
        if (serviceInstances.length == 0) {
            return new ServiceEndpointInfo[0];
        }

        HashMap matching = new HashMap();
        for (int i = 0; i < serviceInstances.length; i++) {
            // Null descriptors and descriptors without a name are skipped rather than rejected; if
            // two descriptors encode to the same name, the later one replaces the earlier, so its
            // endpoints carry the later descriptor.
            if (!(serviceInstances[i] == null || serviceInstances[i].name == null)) {
                matching.put(encodeServiceInstance(serviceInstances[i]), serviceInstances[i]);
            }
        }

        // Starts with room for 15 and doubles when full, e.g. the 16th match grows it to 30.
        ServiceEndpointInfo[] toRet = new ServiceEndpointInfo[15];

        Configurable[] ses = configurator.getTopEntries(POST_SERVICE_ENDPOINT);
        int realCnt = 0;
        for(int i = 0; i < ses.length; i++) {
            ServiceBindingConfig sbc = (ServiceBindingConfig)ses[i].narrow(ServiceBindingConfig.class);
            if (sbc != null) {
                // The value found is the caller's descriptor, so each returned endpoint refers to
                // the object passed in rather than to one decoded from configuration.
                ServiceInstance serviceInstance = (ServiceInstance)matching.get(sbc.getServiceClassRef());

                if (serviceInstance != null) {
                    boolean debug;
                    try {
                        debug = sbc.isDebug();
                    } catch (Exception e) {
                        debug = false;
                    }
                    ServiceEndpointInfo sei =
                            new ServiceEndpointInfo(new ServiceEndpoint(sbc.getName(), serviceInstance), debug);

                    if (realCnt == toRet.length) {
                        ServiceEndpointInfo[] newToRet = new ServiceEndpointInfo[realCnt * 2];
                        System.arraycopy(toRet, 0, newToRet, 0, realCnt);
                        toRet = newToRet;
                    }
                    toRet[realCnt] = sei;
                    realCnt++;
                }
            }
        }

        if (CHECK_GET_SERVICE_ENDPOINTS) {
            ses = configurator.getTopEntries(GET_SERVICE_ENDPOINT);
            for(int i = 0; i < ses.length; i++) {
                ServiceBindingConfig sbc = (ServiceBindingConfig)ses[i].narrow(ServiceBindingConfig.class);
                if (sbc != null) {
                    ServiceInstance serviceInstance = (ServiceInstance)matching.get(sbc.getServiceClassRef());
                    if (serviceInstance != null) {
                        boolean debug;
                        try {
                            debug = sbc.isDebug();
                        } catch (Exception e) {
                            debug = false;
                        }
                        ServiceEndpoint se = new ServiceEndpoint(sbc.getName(), serviceInstance);
                        // GET transport
                        se.transportMethod = 4;
                        ServiceEndpointInfo sei = new ServiceEndpointInfo(se, debug);

                        if (realCnt == toRet.length) {
                            ServiceEndpointInfo[] newToRet = new ServiceEndpointInfo[realCnt * 2];
                            System.arraycopy(toRet, 0, newToRet, 0, realCnt);
                            toRet = newToRet;
                        }
                        toRet[realCnt] = sei;
                        realCnt++;
                    }
                }
            }
        }

        if (realCnt != toRet.length) {
            ServiceEndpointInfo[] newToRet = new ServiceEndpointInfo[realCnt];
            System.arraycopy(toRet, 0, newToRet, 0, realCnt);
            toRet = newToRet;
        }
        return toRet;
    }

    /**
     * transportMethod 4 selects the GET binding section and every other value selects the POST
     * section; the path is the binding's key there.
     */
    public ServiceEndpointInfo getServiceEndpoint(ServiceEndpoint serviceEndpoint) throws AdminServiceException {
        if (serviceEndpoint == null) {
            throw new AdminServiceException("Provided service endpoint descriptor is null.");
        }

        if (serviceEndpoint.path == null) {
            throw new AdminServiceException("Service endpoint path can't be null!");
        }

        ServiceBindingConfig sbc = null;
        switch (serviceEndpoint.transportMethod) {
            case 4: // GET transport
                if (CHECK_GET_SERVICE_ENDPOINTS) {
                    sbc = (ServiceBindingConfig)configurator.getConfigurable(GET_SERVICE_ENDPOINT, serviceEndpoint.path);
                }
                break;
            default:
                sbc = (ServiceBindingConfig)configurator.getConfigurable(POST_SERVICE_ENDPOINT, serviceEndpoint.path);
                break;
        }

        // A binding that cannot be found is an error here, unlike getServiceInstance, which
        // returns null.
        if (sbc == null) {
            throw new AdminServiceException("Configuration of " + serviceEndpoint.path + " not found");
        }

        boolean debug;
        try {
            debug = sbc.isDebug();
        } catch (Exception e) {
            debug = false;
        }
        // The result wraps the caller's descriptor unchanged; only the debug flag comes from
        // configuration.
        return new ServiceEndpointInfo(serviceEndpoint, debug);
    }

    public InterceptorInfo[] interceptorControl(ServiceEndpoint serviceEndpoint, int controlOperation, InterceptorInfo interceptorInfo) throws AdminServiceException {
        throw new AdminServiceException("interceptorControl method is unsupported");
    }

    public int messageSizeInterceptorControl(ServiceEndpoint serviceEndpoint, int controlOperation, int maxMessageLength) throws AdminServiceException {
        throw new AdminServiceException("messageSizeInterceptorControl method is unsupported");
    }

    public IpFilterInfo ipFilterInterceptorControl(ServiceEndpoint serviceEndpoint, int controlOperation, boolean allowedByDefault, IpFilterRule[] ipFilterRules) throws AdminServiceException {
        throw new AdminServiceException("ipFilterInterceptorControl method is unsupported");
    }

    public org.ixretia.wasp.admin.Package getPackage(ServiceInstance serviceInstance) throws AdminServiceException {
        throw new AdminServiceException("getPackage method is unsupported");
    }

    /**
     * Finds the binding the same way as getServiceEndpoint, so an unknown path or transport fails
     * with "not found" before the operation code is checked.
     */
    public boolean polymorphismControl(ServiceEndpoint serviceEndpoint, int controlOperation) throws AdminServiceException {
        if (serviceEndpoint == null) {
            throw new AdminServiceException("Service endpoint can't be null!");
        }
        if (serviceEndpoint.path == null) {
            throw new AdminServiceException("Service endpoint path can't be null!");
        }
        ServiceBindingConfig sbc = null;
        switch (serviceEndpoint.transportMethod) {
            case 4: // GET transport
                if (CHECK_GET_SERVICE_ENDPOINTS) {
                    sbc = (ServiceBindingConfig)configurator.getConfigurable(GET_SERVICE_ENDPOINT, serviceEndpoint.path);
                }
                break;
            default:
                sbc = (ServiceBindingConfig)configurator.getConfigurable(POST_SERVICE_ENDPOINT, serviceEndpoint.path);
                break;
        }
        if (sbc == null) {
            throw new AdminServiceException("Configuration of " + serviceEndpoint.path + " not found");
        }
        // 2 and 4 change the setting and 32 only reads it; any other code throws, leaving the
        // configuration unchanged.
        switch (controlOperation) {
            case 2: // enable
                sbc.setPolymorphismEnabled(true);
                break;
            case 4: // disable
                sbc.setPolymorphismEnabled(false);
                break;
            case 32: // status only
                break;
            default:
                throw new AdminServiceException("Unsupported control operation");
        }
        // The value is read back after any change, so the caller sees the stored state; an unset
        // (null) setting is reported as false.
        Boolean retVal = sbc.isPolymorphismEnabled();
        if (retVal == null) {
            return false;
        } else {
            return retVal.booleanValue();
        }
    }

    /**
     * Operation lists are not derived from configuration here, so this always throws.
     */
    public String[] getEndpointOperations(String endpointPath) throws AdminServiceException {
        throw new AdminServiceException("getEndpointOperations method is unsupported");
    }
}
