package com.ixretia.wasp.mgmt;

import com.garnetor.debug.Category;
import com.garnetor.wasp.interceptor.DebugInterceptor;
import com.garnetor.wasp.interceptor.InterceptorRepository;
import com.garnetor.wasp.server.config.GetServiceBindingConfig;
import com.garnetor.wasp.server.config.ServiceBindingConfig;
import com.ixretia.wasp.dd.DescriptorConverter;

import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.interceptor.Interceptor;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.PackageException;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.admin.PackageRepository;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.admin.ServiceEndpointInfo;
import org.ixretia.wasp.admin.ServiceInstance;
import org.ixretia.wasp.admin.ServiceInstanceInfo;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.webservice.Interceptors;
import org.ixretia.wasp.webservice.Registry;

/**
 * This class contains auxiliary
 * methods for service management. 
 */
public abstract class MgmtService {

    private static final Category cat = Category.getCategory("com.ixretia.wasp.admin.MgmtService");    
    
    /** Configurator component */
    protected static Configurator configurator = 
        (Configurator)Context.getInstance(Configurator.class.getName());  
    
    /** 
     * Interceptor repository - contains instances of interceptors.
     */
    protected static InterceptorRepository interceptorRepository = 
        (InterceptorRepository)Context.getInstance(InterceptorRepository.class.getName());

    /** 
     * Package repository is used to get deployment descriptor - it is needed
     * when detecting a service instance within a package.
     */
    protected static PackageRepository packageRepository = 
        (PackageRepository)Context.getInstance(PackageRepository.class.getName());
    
    /**
     * Returns the persistent "ServiceBinding" configuration keyed by the endpoint path, or null
     * when the configurator holds none for that path. A null path is rejected before the lookup.
     */
    protected ServiceBindingConfig getPostServiceEndpointConfig(ServiceEndpoint serviceEndpoint)
            throws AdminServiceException {

        if (serviceEndpoint.path == null) {
            throw new AdminServiceException("Service endpoint descriptor name can't be null!");
        } 
        
        Configurable configurable = 
            configurator.getConfigurable("ServiceBinding", serviceEndpoint.path);

        if (configurable != null) {
            return (ServiceBindingConfig) configurable.narrow(ServiceBindingConfig.class);
        } else {
            return null;
        }
    }    
    
    /**
     * Same lookup as getPostServiceEndpointConfig, but in the "GetServiceBinding" section; null
     * when nothing is configured for the path.
     */
    protected GetServiceBindingConfig getGetServiceEndpointConfig(ServiceEndpoint serviceEndpoint)
    throws AdminServiceException {

        if (serviceEndpoint.path == null) {
            throw new AdminServiceException("Service endpoint descriptor name can't be null!");
        } 
        
        Configurable configurable = 
            configurator.getConfigurable("GetServiceBinding", serviceEndpoint.path);

        if (configurable != null) {
            return (GetServiceBindingConfig) configurable.narrow(GetServiceBindingConfig.class);
        } else {
            return null;
        }
    }
    
    /**
     * Detects an interceptor.
     * @param serviceEndpoint Service endpoint to search for interceptor.
     * @param interceptorName Name of interceptor.
     * @return true if given interceptor is in service endpoint, false otherwise .
     */
    public boolean detectInterceptor(org.ixretia.wasp.webservice.ServiceEndpoint serviceEndpoint,
                                     String interceptorName) {
        
        if (interceptorName == null) {
            throw new IllegalArgumentException("Interceptor can not be null.");
        }

        // Gets the interceptor instance from the repository
        Interceptor interceptor = interceptorRepository.getInterceptor(interceptorName);
        
        // An unknown name yields false rather than an exception; only a null name is treated as an
        // error.
        if (interceptor == null) {
            // Unknown interceptor type.
            return false;
        }
        
        Interceptors interceptors = serviceEndpoint.getInterceptors();        
        if (interceptors == null) {
            return false;
        }

        for (int i = 0; i < interceptors.size(); i++) {
            // Matching uses the equals of the instance registered under the name, so the endpoint
            // must hold an interceptor equal to that registered one.
            if (interceptor.equals(interceptors.get(i))) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Detects an interceptor.
     * @param serviceEndpoint Service endpoint to search for interceptor.
     * @param interceptor Given interceptor instance to search for.
     * @return true if given interceptor is in service endpoint, false otherwise .
     */
    public boolean detectInterceptor(org.ixretia.wasp.webservice.ServiceEndpoint serviceEndpoint,
                                            Interceptor interceptor) {
        Interceptors interceptors = serviceEndpoint.getInterceptors();        
        if (interceptors == null) {
            return false;
        }

        for (int i = 0; i < interceptors.size(); i++) {
            // Uses the listed interceptor's equals, the reverse direction of the name-based
            // overload.
            if ((interceptors.get(i) != null) && interceptors.get(i).equals(interceptor)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Detects Interceptor in a service endpoint.
     * @param serviceEndpoint Service endpoint to search for interceptor.
     * @param interceptorClass Interceptor class to search for.
     * @param position Position in interceptor list of a service endpoint.
     * @return true if an interceptor of the given class is at a given position, 
     *         false otherwise .
     */
    public boolean detectInterceptor(org.ixretia.wasp.webservice.ServiceEndpoint serviceEndpoint, 
            Class interceptorClass, int position) {
        
        Interceptors interceptors = serviceEndpoint.getInterceptors();

        // Position is a zero-based index into the endpoint's interceptor list.
        if ((interceptors == null) || (interceptors.size() <= position)) {
            return false;
        }
        
        Interceptor interceptor = interceptors.get(position);
            
        if (interceptor == null) {
            return false;
        }
        
        // Exact class match: an instance of a subclass of interceptorClass gives false.
        if (interceptor.getClass().equals(interceptorClass)) {
            return true;
        } else {
            return false;
        }              
    }        
    
    /**
     * Combines context, target namespace and name into one string; compareInstances matches
     * runtime instances against this same encoding.
     */
    public String getServiceInstanceName(ServiceInstance serviceInstance) {
        return DescriptorConverter.encodeName(serviceInstance.context, 
                serviceInstance.targetNamespace, serviceInstance.name);
    }
    
    /**
     * returns true if package contains given service instance
     */
    public boolean detectServiceWithinPackage(PackageInfo packageInfo,
                                              ServiceInstance serviceInstance) {
        try {
            // Any PackageException while reading the descriptor is reported as "not in package"
            // rather than propagated.
            DeploymentDescriptor dd = packageRepository.getPackageDDAsObject(packageInfo.pckg);
            if (dd == null) {
                return false;
            }
            Map serviceInstances = dd.getServiceInstances();
            if ((serviceInstances == null) || (serviceInstances.size() <= 0)) {
                return false;
            }
            
            // Lookup is by the bare instance name only; context and target namespace are not
            // compared.
            if (serviceInstances.get(serviceInstance.name) != null) {
                return true;
            }
        } catch(PackageException e) {
            return false;
        }
        return false;
    }      

    public ServiceInstanceInfo serviceInstanceToInfo(org.ixretia.wasp.webservice.ServiceInstance serviceInstance)  {
        if (serviceInstance == null) {
            return null;
        }
        ServiceInstanceInfo serviceInstanceInfo = new ServiceInstanceInfo();        
        DescriptorConverter.NameHolder nameHolder = new DescriptorConverter.NameHolder();
        // Splits the runtime instance's string form into context, name and target namespace with
        // DescriptorConverter's decoding.
        DescriptorConverter.decodeName(serviceInstance.toString(), nameHolder);
        ServiceInstance retInstance = new ServiceInstance();
        retInstance.context = nameHolder.context;
        retInstance.name = nameHolder.name;
        retInstance.targetNamespace = nameHolder.targetNamespace;
        serviceInstanceInfo.serviceInstance = retInstance;
        // No request count is gathered here; it is always reported as 0.
        serviceInstanceInfo.requests = 0;
        serviceInstanceInfo.state = serviceInstance.getState();
        return serviceInstanceInfo;
    }
    
    public ServiceEndpointInfo serviceEndpointToInfo(org.ixretia.wasp.webservice.ServiceEndpoint endpoint) {
        
        ServiceEndpointInfo ret = new ServiceEndpointInfo();
        
        ret.debug = detectDebug(endpoint);
        // Stays null for an endpoint without a service instance.
        ServiceInstance serviceInstance = null;        
        if (endpoint.getServiceInstance() != null) {
            serviceInstance = serviceInstanceToInfo(endpoint.getServiceInstance()).serviceInstance;
        }             
        // Service types 0 and 1 both map to transport method 2, and type 2 maps to 4 (GET). Any
        // other type leaves transportMethod as the constructor set it.
        ret.serviceEndpoint = new ServiceEndpoint(endpoint.getPath(), serviceInstance);
        
        // Maps the runtime service type to the transport method (4 is GET)
        if (endpoint.getServiceType() == 1) {
            ret.serviceEndpoint.transportMethod = 2;            
        } else if (endpoint.getServiceType() == 0) {
            ret.serviceEndpoint.transportMethod = 2;            
        } else if (endpoint.getServiceType() == 2) {
            ret.serviceEndpoint.transportMethod = 4;
        }
            
        return ret;
    }
    
    private boolean detectDebug(org.ixretia.wasp.webservice.ServiceEndpoint endpoint) {
        
        Interceptors interceptors = endpoint.getInterceptors();        
        if (interceptors == null) {
            return false;
        }
        
        for (int i = 0; i < interceptors.size(); i++) {
            Interceptor interceptor = interceptors.get(i);
            // Null entries are skipped. isAssignableFrom is called on the listed interceptor's
            // class, so this matches DebugInterceptor itself or one of its supertypes, not a
            // subclass of it.
            if ((interceptor != null) && 
                (interceptor.getClass().isAssignableFrom(DebugInterceptor.class))) {
                return true;
            }
        }        
        return false;
    }
    

    /**
     * Returns a service instance which reside in runtime, 
     * according to given service instance.
     * @param serviceInstance Service instance to search for in runtime
     * @return Runtime instance of service instance. 
     */
    public org.ixretia.wasp.webservice.ServiceInstance getRTServiceInstance(
            ServiceInstance serviceInstance) {

        // Searching through service endpoints in runtime
        org.ixretia.wasp.webservice.ServiceEndpoint[] serviceEndpoints = Registry.getServiceEndpoints();
        
        // Linear scan of every registered endpoint; endpoints with no instance are skipped and the
        // first matching instance wins.
        for (int i = 0; i < serviceEndpoints.length; i++) {
            org.ixretia.wasp.webservice.ServiceEndpoint serviceEndpoint = serviceEndpoints[i];
            org.ixretia.wasp.webservice.ServiceInstance serviceInstanceRT = serviceEndpoint.getServiceInstance();
         
            if (serviceInstanceRT != null) {
                // Comparing given service instance to service instance
                // from runtime
                if (compareInstances(serviceInstance, serviceInstanceRT)) {    
                    return serviceInstanceRT;
                }              
            }
        }
        // Not found is logged as a warning and reported as null, not thrown.
        cat.warn(""+serviceInstance + " not found in runtime.");
        return null;                
    } 
    
    public boolean compareInstances(ServiceInstance serviceInstance, 
                                org.ixretia.wasp.webservice.ServiceInstance serviceInstanceRT) {
    
        if ((serviceInstance == null) && (serviceInstanceRT != null)) {
            return false;
        }
        
        if ((serviceInstance != null) && (serviceInstanceRT == null)) {
            return false;
        }

        // Equality is by string: the runtime instance's toString must equal the encoded context,
        // namespace and name.
        String encodedName = DescriptorConverter.encodeName(serviceInstance.context, 
                serviceInstance.targetNamespace, serviceInstance.name);            
          
        if (serviceInstanceRT.toString().equals(encodedName)) {
            return true;    
        }

        return false;
    }
    
    public boolean compareEndpoints(org.ixretia.wasp.admin.ServiceEndpoint serviceEndpoint, 
            org.ixretia.wasp.webservice.ServiceEndpoint serviceEndpointRT) {
    
        if ((serviceEndpoint == null) || (serviceEndpointRT == null)) {
            return false;
        } 
        
        // Endpoints are matched by path alone; a null path never matches.
        if ((serviceEndpoint.path != null) && 
            (serviceEndpoint.path.equals(serviceEndpointRT.getPath()))) {
            return true;
        }
    
        return false;
    }
    
    
    /**
     * Returns a service endpoint which reside in runtime, 
     * according to given service endpoint.
     * @param serviceEndpoint Service endpoint to search for in runtime.
     * @return Runtime instance of a given service endpoint. 
     */
    public org.ixretia.wasp.webservice.ServiceEndpoint getRTServiceEndpoint(
            org.ixretia.wasp.admin.ServiceEndpoint serviceEndpoint) {

        org.ixretia.wasp.webservice.ServiceEndpoint[] serviceEndpoints = Registry.getServiceEndpoints();
        
        // The first endpoint with the same path wins; when none matches, a warning is logged and
        // null is returned.
        for (int i = 0; i < serviceEndpoints.length; i++) {
            org.ixretia.wasp.webservice.ServiceEndpoint endpoint = serviceEndpoints[i];
            if (compareEndpoints(serviceEndpoint, endpoint)) {
                return endpoint;
            }
        }
        cat.warn(serviceEndpoint + " not found in runtime.");
        return null;                
    }     
}
