package com.garnetor.wasp.security.kerberos;

import org.garnetor.security.Config;

/**
 * Converts Kerberos principal names to Wasp principal names.
 * 
 * Default implementation if obtained by getInstance() method is {@link KrbNameMapperImpl}
 * It's possible to specify different implementation class name by the configuration property 
 * {@value KrbNameMapper#KRB_PRINCIPAL_NAME_MAP_KEY}  
 *
 */
public abstract class KrbNameMapper {
	public abstract String getWaspPrincipalName(String krbPrincipalName);
	public static final String KRB_PRINCIPAL_NAME_MAP_KEY = "KRB_PRINCIPAL_NAME_MAP_KEY";

	/**
	 * Created lazily without locking; a racing first call may build two instances and keep the
	 * last. Any load or cast failure silently falls back to KrbNameMapperImpl.
	 */
	public static KrbNameMapper getInstance() {
		if(instance != null) {
			return instance;
		}
		String mapperClass = Config.getProperty(KRB_PRINCIPAL_NAME_MAP_KEY, "com.garnetor.wasp.security.kerberos.KrbNameMapperImpl");
		try {
			instance = (KrbNameMapper)Config.getImplClassLoader().loadClass(mapperClass).newInstance();
		} catch(Exception e) {}
		if(instance == null) {
			instance = new KrbNameMapperImpl();
		}
		return instance;
	}

	private static KrbNameMapper instance = null;
}
