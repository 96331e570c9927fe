package com.ixretia.wasp.bc;

/**
 * Description: Configured object for IdentityConvertor
 */
public interface IdentityConvertorConfig {

    /**
     * Method to access the configured services
     */
    public IdentityConvertorConfig.ServiceConfig[] getServices();

//==========================  Nested Interfaces ==============================

    public interface ServiceConfig {

        /**
         * Method to access the value of the configuration variable
         * <b>interface-name</b>
         */
        public String getInterfaceName();

        /**
         * Method to access the value of the configuration variable
         * <b>package-name</b>
         */
        public String getPackageName();

        /**
         * Method to access the value of the configuration variable
         * <b>service-path</b>
         */
        public String getServicePath();

        /**
         * Method to access the value of the configuration variable
         * <b>versions</b>
         */
        public String getVersions();

        /**
         * Method to access the value of the configuration variable
         * <b>serviceName</b>
         */
        public String getServiceName();
    }
}
