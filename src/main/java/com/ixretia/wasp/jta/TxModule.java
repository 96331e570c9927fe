/*
 * Module hook that, on load, reads the encoded option and registers a TxRegistryListener with the
 * service registry. Each endpoint published afterwards gets the transaction header processor. init
 * and destroy do nothing.
 */
package com.ixretia.wasp.jta;

import com.ixretia.wasp.webservice.RegistryImpl;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;

//class that is used for registering a listener which modifies published sevices,
//so they support JTA service propagation
public class TxModule implements Module {

    static Class txModuleConfigClass;

    public void load(Configurable config) throws WaspInternalException  {
        //add listener to registry
        TxModuleConfig moduleConfig = (TxModuleConfig)config.narrow(txModuleConfigClass == null ? (txModuleConfigClass = classForName("com.ixretia.wasp.jta.TxModuleConfig")) : txModuleConfigClass);
        boolean encoded = false;

        if (moduleConfig != null) {
            try {
                if (moduleConfig.getEncoded()) {
                    encoded = true;
                }
            } catch (NullPointerException e) { 
               encoded = false; 
            }
        }

        RegistryImpl registry = (RegistryImpl)Context.getInstance("org.ixretia.wasp.webservice.IRegistry");        
        // Only endpoints published after this registration pass through the listener's onPublish.
        registry.addListener(new TxRegistryListener(encoded));
    }

    public void init() throws WaspInternalException  {
        ;
    }

    public void destroy() {}

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
