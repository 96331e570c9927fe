package com.ixretia.wasp.management.console.web.config;

import com.ixretia.web.config.Configuration;

/**
 * Root of the console configuration, loaded by ConsoleRawService through WebConfigurator. The web
 * framework part inherited from Configuration supplies the plugins configuration directory and the
 * stylesheet cache flag read on each request. Most elements come as get, set and new triplets.
 */
public interface ConsoleConfiguration extends Configuration {
    
    /**
     * Get SOAP management console parameters.
     */
    ManagementConsole getManagementConsole();

    /**
     * Set SOAP management console parameters.
     */
    void setManagementConsole(ManagementConsole aManagementConsole);
    
    /**
     * Create SOAP management console parameters.
     */
    ManagementConsole newManagementConsole();
    
    /**
     * Discovery settings, with the same get, set and new pattern as the management console
     * element.
     */
    WsDiscoveryConfiguration getWsDiscoveryConfiguration();
    
    void setWsDiscoveryConfiguration(WsDiscoveryConfiguration aWsDiscoveryConfiguration);
    
    WsDiscoveryConfiguration newWsDiscoveryConfiguration();
    
    /**
     * Management console settings. Unlike newDomainManager, newHideServices returns nothing, so
     * its result has to be read through getHideServices. HideServices here is the top-level
     * interface of this package, not a nested one.
     */
    public interface ManagementConsole {
         
       /**
        * Get management console domain manager.
        */
       DomainManager getDomainManager();

       /**
        * Create management console domain manager.
        */
       DomainManager newDomainManager();

       /**
        * Set management console domain manager.
        */
       void setDomainManager(DomainManager aDomainManager);
       /**
        * Get management console hide services.
        */
       HideServices getHideServices();
       
        /**
        * Set management console hides services.
        */
       void setHideServices(HideServices aHideServices);
       /**
        * Create management console hide services.
        */
       void newHideServices();
    
       /**
        * Groups three registries: security domains, SOAP servers and services. Each has its own
        * create, get and set methods.
        */
       public interface DomainManager {
       
       
      /**
         * Get security domain registry.
         */
        SecurityDomains getSecurityDomains();

     /**
          * Create security domain registry.
          */
        SecurityDomains newSecurityDomains();


     /**
          * Set security domain registry.
          */
        void setSecurityDomains(SecurityDomains securityDomains);

        
         /**
          * Get SOAP server registry.
          */
        Servers getServers();

        /**
          * Create SOAP server registry.
          */
        Servers newServers();


        /**
          * Set SOAP server registry.
          */
        void setServers(Servers servers);
        
                
        /**
          * Get services 
          */
        Services getServices();

        /**
          * Create services 
          */
        Services newServices();


        /**
          * Set services
          */
        void setServices(Services aServices);
    
        
        /**
         * Registered services; this same type is what ConsolePlugin.getServices returns, so plugin
         * services and configured services share one record shape.
         */
        public interface Services {
            
            
            /**
             * Get array of registered services.
             */
            Service[] getService();


            /**
             * Set array of registered services.
             */
            void setService(Service[] aServices);

            /**
             * Add to array of registered services.
             */
            void addService(Service aService);

            /**
             * Create new service record.
             */
            Service newService();
            
        
            /**
             * One service record: system name, loading path, description, security type, interface
             * class and an https flag.
             */
            public interface Service {
                
                /**
                 * Get service system name
                 */
                String getSysname();
                
                /**
                 * Set service system name
                 */
                void setSysname(String aSysname);
                
                
                /**
                * Get service loading path.
                */
                String getPath();
                /**
                 * Set service loading path.
                 */
                void setPath(String aPath);
                 /**
                 * Get service description.
                 */
                 String getDescription();
                
                /**
                 * Set service description.
                 */
                void setDescription(String aDescription);
                
                
                /**
                 * Set security type
                 */
                 void setSecurityType(String aSecurityType);
                
                /**
                 * Get security type
                 */
                 String getSecurityType();
                 
                 
                 /**
                 * Set iface class
                 */
                 void setIfaceClass(String aIfaceClass);
                
                /**
                 * Get iface class
                 */
                 String getIfaceClass();
                
                /*
                 * Set if service has https.
                 */
                void setHttps(boolean aHttps);
                
                /*
                 * Get if service has https.
                 */
                boolean isHttps();
               
            }
        }
    

       /**
         * Security domain registry configuration.
         */
        public interface SecurityDomains {

           /**
             * Create security domain configuration.
             */
            Domain newDomain();
           
            /**
             * Get array of security domains.
             */
            Domain[] getDomain();

            /**
             * Set array of security domains.
             */
            void setDomain(Domain[] domains);

            /**
             * Add security domain.
             */
            void addDomain(Domain domain);

            /**
             * Security domain configuration record.
             */
            public interface Domain {
            
       
           
            
                /**
                 * Get security domain name.
                 */
                String getName();

                /**
                 * Set domain name.
                 */
                void setName(String aName);
            
                /**
                 * Get security domain description.
                 */
                String getDescription();

                /**
                 * Set security domain description.
                 */
                void setDescription(String aDescription);
            
               
                           
                /**
                 * Create domain server.
                 */
                Server newServer();
            
                /**
                 * Get array of servers in this domain
                 */
                Server[] getServer();
                
                /**
                 * Set array of servers in this domain
                 */
                void setServer(Server[] aServers);
                
                
                /**
                 * Add server to this domain.
                 */
                void addServer(Server aServer);
                

                /**
                 * A domain member that holds only an id. It is a different type from
                 * Servers.Server, which carries name, description, URLs and flags; both are called
                 * Server, so refer to them by their enclosing interface.
                 */
                public interface Server {
                    
                    /**
                     * Get server id.
                     */
                    String getId();
                    /**
                     * Set server id.
                     */
                    void setId(String aId); 
                }
                
                
            }
            
        }
        /** 
         * Server registry configuration.
         */

       public interface Servers {

          /**
              * Create server configuration.
              */
            Server newServer();
           
            /**
             * Get array of servers.
             */
            Server[] getServer();

            /**
             * Set array of servers.
             */
            void setServer(Server[] servers);

            /**
             * Add server.
             */
            void addServer(Server server);

            /**
             * Server configuration record.
             */
            public interface Server {

                /**
                 * Get server name.
                 */
                String getName();

                /**
                 * Set server name.
                 */
                void setName(String aName);

            
                 /**
                 * Get server description.
                 */
                String getDescription();

                /**
                 * Set server description.
                 */
                void setDescription(String aDescription);

                
                 /**
                 * Get server endpoint URL.
                 */
                String getUrl();

                
                /**
                 * Set server endpoint URL.
                 */
                void setUrl(String aUrl);

                 /**
                 * Get secure URL
                 */
                String getSecureUrl();
            
                 /**
                 * Set secure URL
                 */
                void setSecureUrl(String aSecureUrl);
                
            
                 /**
                 * Get if server is local.
                 */
                boolean isLocal();

                 /**
                 * Set if server is local.
                 */
                void setLocal(boolean aLocal);

                
                 /*
                 * Set if server has https.
                 */
                void setHttps(boolean aHttps);
                
                /*
                 * Get if server has https.
                 */
                boolean isHttps();
            }
        }
   
    }
   }
}
