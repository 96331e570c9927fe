package com.ixretia.wasp.management.console.web.config;

 /**
 * Ws discovery configuration
 */
public interface WsDiscoveryConfiguration {


    /**
     * One UDDI registry entry: version as an int, name, and the inquiry, publishing, security and
     * web interface locations.
     */
    public interface UddiRegistryConfig {
        /**
         * Get Uddi version.
         */
        int getVersion();

        /**
         * Set Uddi version.
         */
        void setVersion(int version);

        /**
        * Get Uddi server name.
        */
        String getName();
        /**
         * Set Uddi name.
         */
        void setName(String name);

         /**
         * Get Uddi inquiry service location.
         */
        String getInquiryUrl();
        /**
         * Set Uddi inquiry service location.
         */
        void setInquiryUrl(String inquiryUrl);

         /**
         * Get Uddi publishing service location.
         */
        String getPublishingUrl();
        /**
         * Set Uddi publishing service location.
         */
        void setPublishingUrl(String publishingUrl);

        /**
        * Get Uddi web interface url.
        */
        public String getWebInterfaceUrl();

        /**
        * Set Uddi web interface url.
        */
        public void setWebInterfaceUrl(String webInterfaceUrl);

         /**
        * Get Uddi security service location.
        */
        public String getSecurityUrl();

        /**
        * Set Uddi security service location.
        */
        public void setSecurityUrl(String securityUrl);


    }

    /**
     * The registry list can be replaced whole, extended one entry at a time, or given a new entry
     * from the factory.
     */
    UddiRegistryConfig[] getUddiRegistryConfig();
    void setUddiRegistryConfig(UddiRegistryConfig[] uddiRegistryArr);
    void addUddiRegistryConfig(UddiRegistryConfig aUddiRegistryConfig);
    UddiRegistryConfig newUddiRegistryConfig();

}
