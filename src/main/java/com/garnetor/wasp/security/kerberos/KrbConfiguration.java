/*
 * Holds the GSS message settings and the service-name rules for one Kerberos client call. The
 * constructor fetches the service client's Kerberos provider properties and narrows them to
 * KerberosConfig. Of the message flags, only privateState is taken from those properties; the
 * others keep their field defaults. getServiceName maps an endpoint to a service principal name
 * using those properties or the endpoint location.
 */
package com.garnetor.wasp.security.kerberos;

import com.garnetor.debug.Category;

import org.garnetor.config.Configurable;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.WaspSecurity;
import org.garnetor.wasp.security.kerberos.KerberosConfig;
import org.ixretia.wasp.webservice.ServiceClientContext;

/**
 * Kerberos configuration class.
 */
public class KrbConfiguration {

    public static final String IXRETIA_KRB_PRIVATE_STATE = "IXRETIA_KRB_PRIVATE_STATE";
    public static final String IXRETIA_KRB_QOP_VALUE     = "IXRETIA_KRB_QOP_VALUE";
    public static final String IXRETIA_KRB_REQ_MIC       = "IXRETIA_KRB_REQ_MIC";
    public static final String IXRETIA_KRB_REQ_MUTUAL_AUTH = "IXRETIA_REQ_MUTUAL_AUTH";
    public static final String IXRETIA_KRB_REQ_CONF      = "IXRETIA_REQ_CONF";

    // Kerberos GSS MessageProp parameters
    public boolean privateState = true;
    public int qop = 0;
    public boolean reqMic = false;
    public boolean reqMutualAuth = true;
    public boolean reqConf = true;

    KerberosConfig properties = null;
    private static final Category log = Category.getCategory("com.garnetor.wasp.security.kerberos.KrbConfiguration");

    static Class kerberosConfigClass;
    
    public KrbConfiguration(ServiceClientContext scc) {
        Configurable cfg = WaspSecurity.getProviderProperties(scc.getServiceClient(), "Kerberos");
        KerberosConfig kerbConf = null;
        // Without provider properties, every field keeps its default and getServiceName falls back
        // to the endpoint location.
        if(cfg!=null)
        {
            kerbConf = (KerberosConfig)cfg.narrow(
                kerberosConfigClass == null 
                 ? (kerberosConfigClass =
                    classForName( "org.garnetor.wasp.security.kerberos.KerberosConfig"))
                 : kerberosConfigClass
            );
            mergeConfig(kerbConf);
            properties = kerbConf;
        }
    }
    
    public KrbConfiguration() {
    }

    private void mergeConfig(KerberosConfig config) {
        if(config != null) {
	        // A failing getter is ignored, which leaves privateState at its default of true.
	        try { privateState = config.getPrivateState(); }
        	catch (Exception ex) {}
        }
    }

	/**
	 * Returns name of the kerberos service from endpoint
	 */
	public String getServiceName(Endpoint serviceEndpoint) {
		String ret = null;
		String uri = serviceEndpoint.toExternalForm();
		String location = serviceEndpoint.getLocation();

		if(properties != null) {
			KerberosConfig.IdentityPreference[] prefs = null;
			try { prefs = properties.getServiceIdentities(); }
			catch (Exception ex) {}
	        // An exact URI match ends the search at once. Otherwise every entry whose URI is a
	        // prefix of the endpoint URI overwrites ret, so the last matching prefix in the array
	        // wins. Entries whose getters throw are skipped.
	        if(prefs!=null && prefs.length!=0) {
	            for(int i = 0; i < prefs.length; i++) {
	                try {
	                    if(prefs[i].getUri().equals(uri)){
	                        ret = prefs[i].getIdentity();
	                        break;
	                    }
	                    if(uri.startsWith(prefs[i].getUri())) {
	                        ret = prefs[i].getIdentity();
	                    }
	                } catch(Exception e) {}
	            }
	        }
	    }
		// The fallback strips one leading and one trailing slash from the location, e.g.
		// "/HTTP/host/" becomes "HTTP/host".
		if(ret == null) {
			ret = location;
			if(ret.startsWith("/")) {
				ret = ret.substring(1);
			}
			if(ret.endsWith("/")) {
				ret = ret.substring(0, ret.length() - 1);
			}
		}

		String serviceRealm = null;
		try {
            if(properties!=null){
                serviceRealm = properties.getServiceRealm();
			}
        } catch (Exception ex) {}
		// The realm is appended only when it is configured and non-empty and the name has no '@'
		// yet, e.g. "svc" with realm "REALM" gives "svc@REALM".
		if(serviceRealm!=null 
		   && serviceRealm.length()!=0 && ret.indexOf('@')==-1 ) {
			ret += "@"+serviceRealm;
		}
		return ret;
	}

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an Error, so callers need no checked
     * handling.
     */
    static Class classForName(String className)
    {
        try { return Class.forName(className); }
        catch(ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
