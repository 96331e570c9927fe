package com.ixretia.wasp.management.console.web.config;

/**
 * Services and contexts to hide. Both newService and newContext return void, unlike the factories
 * in ConsoleConfiguration.
 */
public interface HideServices {
    /**
          * Get array of hidden services.
          */
    Service[] getService();

    /**
     * Set array of hidden services.
     */
    void setService(Service[] aServices);

    /**
     * Create hidden service.
     */
    void newService();

    /**
     * Get array of hidden contexts.
     */
    Context[] getContext();

    /**
     * Set array of hidden contexts.
     */
    void setContext(Context[] aContexts);

    /**
     * Create hidden context.
     */
    void newContext();

    /**
     * Get if services will be filtered.
     */
    boolean isFilterServices();

    /**
     * Set if services will be filtered.
     */
    void setFilterServices(boolean aFilterServices);

    /**
     * A hidden service is named together with its context.
     */
    public interface Service {

        /** Get hide service name. **/
        String getServiceName();

        /** Set hide service name. **/
        void setServiceName(String aServiceName);

        /** Get hide service context. **/
        String getContext();

        /** Set hide service context. **/
        void setContext(String aServiceContext);
    }

    /**
     * A context hidden by name alone.
     */
    public interface Context {

        /** Get hide context name. **/
        String getContextName();

        /** Set hide context name. **/
        void setContextName(String aContextName);
    }
}
