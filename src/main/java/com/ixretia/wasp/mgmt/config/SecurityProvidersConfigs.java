package com.ixretia.wasp.mgmt.config;

/**
 * Configuration interface for security providers.
 */
public interface SecurityProvidersConfigs {

	/**
	 * Holds information for one security provider
	 */
	public interface ProviderConfigBase {

		/**
		 * @return the provider name
		 * @garnetor.getter extAttribute
		 */
		String getName();

		/**
		 * Set the provider name
		 * @param name
		 * @garnetor.setter extAttribute
		 */
		void setName(String name);

		/**
		 * @return the authentication name
		 * @garnetor.getter extAttribute
		 */
		String getLocalName();

		/**
		 * Set the authentication name
		 * @param name
		 * @garnetor.setter extAttribute
		 */
		void setLocalName(String name);
	}

	/**
	 * @return an array of security providers configurations
	 * @garnetor.getter arrayWrapper3
	 */
	ProviderConfigBase[] getSecurityProviderPreferences();

	/**
	 * @param cfg the array of security providers configurations
	 * @garnetor.setter arrayWrapper3
	 */
	void setSecurityProviderPreferences(ProviderConfigBase[] cfg);

	/**
	 * Create new security provider preferences element
	 */
	ProviderConfigBase newSecurityProviderPreferences();



}
