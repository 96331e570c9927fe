/*
 * Sets up the client security provider base for Kerberos. It fills in the provider names, the
 * registered client interceptor, a principal authenticator and the interceptor direction, and
 * lazily resolves KerberosConfig as its properties interface.
 */
package com.garnetor.wasp.security.kerberos;

import com.garnetor.wasp.security.providerbase.ClientProviderBase;

import java.util.Map;

/**
 * Kerberos client security provider.
 */
public class KrbClientProvider
extends ClientProviderBase
{
    static Class kerberosConfigClass;
    
    public KrbClientProvider()
    {
        names = KERBEROS_CLIENT_NAMES;
        clientInterceptorName = "[system][http://ixretia.com/wasp/app/security_providers][KerberosClientInterceptor]";
        authenticator = new KrbPrincipalAuthenticator();
        clientInterceptorDirection         = 3;
    }

    /** 
     * Kerberos is not bound to the security contexts. Nothing to reset.
     */
    public void resetContexts(Map parameters){}

    public Class getPropertiesIface()
    {
        // The class is looked up once and then cached in the static field; if it cannot be loaded,
        // classForName raises NoClassDefFoundError.
        return kerberosConfigClass==null 
        ? (kerberosConfigClass = 
          classForName( "org.garnetor.wasp.security.kerberos.KerberosConfig"))
        : kerberosConfigClass;  
    }

    static Class classForName(String className)
    {
        try { return Class.forName(className); }
        catch(ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
