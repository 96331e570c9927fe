/*
 * Registers the Kerberos server security provider: its names, the server and client interceptor
 * identifiers, and the authenticator used for direct logins.
 */
package com.garnetor.wasp.security.kerberos;

import com.garnetor.wasp.security.providerbase.ServerProviderBase;

import java.util.Map;

public class KrbServerProvider extends ServerProviderBase {
    public KrbServerProvider() {
        this.names = KERBEROS_SERVER_NAMES;
        this.serverInterceptorName = "[system][http://ixretia.com/wasp/app/security_providers][KerberosServerInterceptor]";
        this.authenticator = new com.garnetor.wasp.security.kerberos.KrbPrincipalAuthenticator();
        
        this.serverInterceptorDirection = 3;
        
        this.clientInterceptorName = "[system][http://ixretia.com/wasp/app/security_providers][KerberosClientInterceptor]";
        this.clientInterceptorDirection = 3;
    }

    /**
     * resets all stored server contexts. <b>Note:</b> methods ignores provided parameter.
     *
     */
    public void resetContexts(Map parameters) {
    }
    
    /**
     * gets parameter Bag interface
     *
     */
    public Class getPropertiesIface() {
        // Loads the configuration interface class by name on first use and caches it in a static
        // field; NoClassDefFoundError is thrown if the class is missing.
        return kerberosConfigClass == null ? 
                      (kerberosConfigClass = classForName("org.garnetor.wasp.security.kerberos.KerberosConfig")) :
                      kerberosConfigClass;
    }
    
    static Class kerberosConfigClass;

    /**
     * Converts ClassNotFoundException to the unchecked NoClassDefFoundError so getPropertiesIface
     * needs no throws clause.
     */
    static Class classForName( String className) {
        try {
            return Class.forName( className);
        }
        catch(java.lang.ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
