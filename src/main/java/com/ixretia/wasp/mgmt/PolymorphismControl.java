/*
 * Turns polymorphism support of a runtime service endpoint on or off, or reports whether it is on.
 * The class is a lazily created singleton. polymorphismControl checks the admin endpoint and finds
 * its runtime counterpart through the inherited registry lookup. Enable and disable write the flag
 * to the persistent ServiceBindingConfig when one exists, and always to the endpoint's context
 * map; status reads only the context map.
 */
package com.ixretia.wasp.mgmt;

import com.garnetor.debug.Category;
import com.garnetor.wasp.server.config.ServiceBindingConfig;

import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.webservice.IPersistentConfiguration;

/** Controls polymorphism support of service endpoints. */

public class PolymorphismControl extends MgmtService {
    private static Category cat = 
        Category.getCategory(PolymorphismControl.class.getName());

    /**
     * Instance variable of singleton.  
     */
    private static PolymorphismControl instance = null;
    
    /**
     * Private constructor to enforce the singleton pattern.
     */
    private PolymorphismControl() {
    }
    
    /**
     * @return Returns an instance of singleton.
     */
    public static PolymorphismControl getInstance() {
        // The lock is taken on InterceptorControl.class, so creating this singleton is serialized
        // with any code that locks that class; the inner null check allows only one construction.
        synchronized(InterceptorControl.class) {
        if (instance == null) {
            instance = new PolymorphismControl();
        }
        }
        return instance;
    }
                    
    /**
     * controlOperation 2 enables, 4 disables and 32 asks for status; any other code throws
     * AdminServiceException.
     */
    public boolean polymorphismControl(ServiceEndpoint serviceEndpoint, 
            int controlOperation) throws AdminServiceException{

        Configurable configurable = null; 

        if (serviceEndpoint == null) {
            throw new AdminServiceException("Service endpoint can't be null!");
        }

        // Transport method 4 is GET
        if (serviceEndpoint.transportMethod == 4) {
        	throw new AdminServiceException("It is not possible to control polymorphism support for this endpoint because its transport method is GET.");
        }
        
        if (serviceEndpoint.path == null) {
            throw new AdminServiceException("Service endpoint path can't be null!");
        }

        ServiceBindingConfig serviceBindingConfig = null;        
        
        // Matched by path against Registry.getServiceEndpoints(); the lookup logs a warning and
        // returns null when no path matches.
        org.ixretia.wasp.webservice.ServiceEndpoint endpoint = getRTServiceEndpoint(serviceEndpoint);

        IPersistentConfiguration configuration = (IPersistentConfiguration)Context.
            getInstance(IPersistentConfiguration.class.getName());
        
        // A null configurable means the endpoint has no persistent configuration, so enable or
        // disable then only changes the runtime context and logs a warning.
        configurable = configuration.getServiceEndpointConfiguration(endpoint);
        
        if (configurable != null) {
            serviceBindingConfig = (ServiceBindingConfig)configurable.
                narrow(ServiceBindingConfig.class);
        }
        
        // This map holds the live flag under the doPolymorphism key, and the status case reads its
        // answer only from here.
        Map endpointContext = endpoint.getContext().getContextData();
        
        switch (controlOperation) {
        case 2: { // enable
            if (serviceBindingConfig != null) {
                serviceBindingConfig.setPolymorphismEnabled(true);
            } else {
                cat.warn("Service endpoint " + endpoint.getPath() + 
                    " is not persistent.");
            }
            
            endpointContext.put("com.garnetor.wasp.server.WSServiceConfigurationImpl.doPolymorphism", Boolean.TRUE);
        } break;
        
        case 4: { // disable
            if (serviceBindingConfig != null) {
                serviceBindingConfig.setPolymorphismEnabled(false);
            } else {
                cat.warn("Service endpoint " + endpoint.getPath() + 
                    " is not persistent.");
            }
            
            endpointContext.put("com.garnetor.wasp.server.WSServiceConfigurationImpl.doPolymorphism", Boolean.FALSE);
        } break;

        case 32: { // status
            Boolean enabled = (Boolean) endpointContext.get("com.garnetor.wasp.server.WSServiceConfigurationImpl.doPolymorphism");
            // A missing key counts as enabled, so an endpoint that was never switched reports
            // true.
            if (enabled == null)
                return true; // default
            
            return enabled.booleanValue(); 
        }
        
        default:
            throw new AdminServiceException("Unknown control operation."); 
        }

        // Reached only after enable or disable, which therefore always return false.
        return false;
    }
}
