/*
 * Holds, per HTTP session, the console's model of security domains and their servers, built from
 * the console and plugin configurations and written back on request. getInstance creates one
 * manager per session and stores it as a session attribute. init indexes service entries by
 * interface name and server entries by name, then builds a SecurityDomain of Server objects for
 * each configured domain. For the local server it probes runtime-reported and configured HTTP and
 * HTTPS addresses through a ping service, keeps whichever answers, and picks the current domain.
 * Other methods query or edit the domain map and log domains out, and flushConfiguration rebuilds
 * the stored lists from the map.
 */
package com.ixretia.wasp.management.console.web.util;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.config.ConsoleConfiguration;
import com.ixretia.wasp.management.console.web.config.ConsolePlugin;
import com.ixretia.web.Context;
import com.ixretia.web.config.ConfigurationException;
import com.ixretia.web.config.WebConfigurator;
import com.ixretia.web.util.session.ServerSessionBindingEvent;
import com.ixretia.web.util.session.ServerSessionBindingListener;

import java.security.AllPermission;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.WaspSecurity;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.admin.PingService;
import org.ixretia.wasp.webservice.IRegistry;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;

/**
 * Also listens for session unbinding, so every domain is logged out when an unbind event is
 * delivered.
 */
public class DomainManager
        implements ServerSessionBindingListener
{
    // Constants -------------------------------------------------------------

    private static String API_HELPER = "API_HELPER";

    // Attributes ------------------------------------------------------------

    // Domain name is key
    Map domains = new HashMap();

    // Server name is key
    Map serverInfos = new HashMap();

    // Api interface name is key
    Map apiInfos = new HashMap();

    /**
     * Key into domains; it may name no existing domain, in which case getCurrentDomain falls back
     * to another one.
     */
    private String currentDomainName;

    /**
     * Static, so each manager's init overwrites the one value shared by all sessions with the
     * configuration it read.
     */
    public static ConsoleConfiguration configuration;

    private static Category cat = Category.getCategory((DomainManager.domainManagerClass == null ? (DomainManager.domainManagerClass = loadClass("com.ixretia.wasp.management.console.web.util.DomainManager")) : DomainManager.domainManagerClass).getName());

    // Constructors ----------------------------------------------------------

    private DomainManager(com.ixretia.web.Context context)
    {
        try
        {
            init(context);
        }
        catch (Exception e)
        {
            // Any failure in init, checked or unchecked, surfaces as an unchecked
            // RuntimeWrappedException, so getInstance never stores a partly built manager.
            throw new RuntimeWrappedException("Unable to initialize Ixretia Server Administration Console.", e);
        }
    }

    // Public methods --------------------------------------------------------

    public static DomainManager getInstance(Context context)
    {
        // One manager per HTTP session, kept under the API_HELPER attribute; later calls in the
        // same session get the same object and its state.
        DomainManager helper = (DomainManager) context.getHttpSession().getAttribute(API_HELPER);

        if (helper != null)
        {
            return helper;
        }
        else
        {
            // The attribute is set only after construction succeeds, so a failed init leaves the
            // session without a manager and the next call tries again.
            helper = new DomainManager(context);
            context.getHttpSession().setAttribute(API_HELPER, helper);

            return helper;
        }
    }

    private void init(Context context)
               throws ConfigurationException
    {
        configuration = (ConsoleConfiguration) context.getWebConfigurator().getConfiguration();

        // save appApis
        ConsoleConfiguration.ManagementConsole.DomainManager.Services.Service[] serviceInfos = configuration.getManagementConsole().getDomainManager().getServices().getService();

        // Core service entries come first; checkUrl later takes the PingService entry from here
        // for the path it appends to each probed base URL.
        for (int i = 0; i < serviceInfos.length; i++)
        {
            ConsoleConfiguration.ManagementConsole.DomainManager.Services.Service serviceInfo = serviceInfos[i];
            // Keyed by interface class name, so a later entry with the same name, including one
            // from a plugin read next, replaces this one.
            apiInfos.put(serviceInfo.getIfaceClass(), serviceInfo);
        }

        // get api info from plugins
        initializePluginServices(context);

        // Server entries are indexed by name before domains are read, since each domain lists its
        // servers only by id and that id is looked up here.
        ConsoleConfiguration.ManagementConsole.DomainManager.Servers.Server[] servers = configuration.getManagementConsole().getDomainManager().getServers().getServer();

        for (int i = 0; i < servers.length; i++)
        {
            ConsoleConfiguration.ManagementConsole.DomainManager.Servers.Server server = servers[i];
            serverInfos.put(server.getName(), server);
        }

        ConsoleConfiguration.ManagementConsole.DomainManager.SecurityDomains.Domain[] doms = configuration.getManagementConsole().getDomainManager().getSecurityDomains().getDomain();

        for (int i = 0; i < doms.length; i++)
        {

            ConsoleConfiguration.ManagementConsole.DomainManager.SecurityDomains.Domain domain = doms[i];
            ConsoleConfiguration.ManagementConsole.DomainManager.SecurityDomains.Domain.Server[] domainServers = domain.getServer();

            SecurityDomain securityDomain = new SecurityDomain(domain.getName(), domain.getDescription(), this);

            for (int j = 0; j < domainServers.length; j++)
            {
                ConsoleConfiguration.ManagementConsole.DomainManager.SecurityDomains.Domain.Server domainServer = domainServers[j];

                // Every domain server id must match a configured server name; otherwise serverInfo
                // is null, the next line throws, and the constructor wraps the failure.
                ConsoleConfiguration.ManagementConsole.DomainManager.Servers.Server serverInfo = (ConsoleConfiguration.ManagementConsole.DomainManager.Servers.Server) serverInfos.get(domainServer.getId());
                // A new Server is made per domain listing, so a server listed in two domains
                // becomes two separate objects.
                Server securityServer = new Server(serverInfo.getName(), serverInfo.getDescription(), serverInfo.getUrl(), serverInfo.getSecureUrl(), serverInfo.isLocal());
                // The HTTPS flag is copied separately because the constructor call above takes no
                // such argument.
                securityServer.https = serverInfo.isHttps();

                securityDomain.addServer(securityServer);

                // Only a local server has its addresses checked against what the runtime reports;
                // other servers keep their configured URLs.
                if (securityServer.isLocal())
                {
                    Endpoint httpRuntimeUrl = null;
                    Endpoint httpsRuntimeUrl = null;
                    Endpoint httpConfigUrl = null;
                    Endpoint httpsConfigUrl = null;

                    // get runtime HTTP and HTTPS URLs
                    try {
                        // A null result leaves the runtime HTTP address unset, so the block that
                        // would test it further down is skipped.
                        String httpPath = Wasp.getAbsolutePath("http", "/");
                        if (httpPath != null) {
                            // A path ending in '/' loses exactly that one trailing character
                            // before it becomes an Endpoint.
                            if(httpPath.endsWith("/"))
                                httpPath = httpPath.substring(0, httpPath.length()-1);
                            httpRuntimeUrl = new Endpoint(httpPath);
                        }
                    } catch(Exception e) {
                        cat.error("Unable to detect transports.",e);
                    }
                    // now try configured HTTP
                    try {
                        // A configured URL that cannot be parsed leaves httpConfigUrl null, which
                        // later only leads to a warning.
                        httpConfigUrl = new Endpoint(securityServer.getUrl());
                    } catch(Exception e) {
                        cat.error("Unable to create URL of configured HTTP transport for local server.",e);
                    }
                    // HTTPS addresses are probed only for servers already flagged for HTTPS.
                    if (securityServer.isHttps()) {
                        try {
                            String httpsPath = Wasp.getAbsolutePath("https", "/");
                            if (httpsPath != null) {
                                if (httpsPath.endsWith("/"))
                                    httpsPath = httpsPath.substring(0, httpsPath.length() - 1);
                                httpsRuntimeUrl = new Endpoint(httpsPath);
                            } else {
                                // With no runtime HTTPS path, HTTPS is switched off only when the
                                // initial arguments carry wasp.servlet.transport; otherwise the
                                // flag stays on.
                                String val = (String) Wasp.getInitialArguments().get("wasp.servlet.transport");
                                if(val != null) {
                                    // disable HTTPS since server does not support it.
                                    securityServer.setHttps(false);
                                }
                            }
                        } catch (Exception e) {
                            cat.error("Unable to detect transports.", e);
                        }
                        // now try configured HTTPS
                        try {
                            // Checked again because the branch above may have just switched HTTPS
                            // off, in which case no configured HTTPS endpoint is made.
                            if(securityServer.isHttps())
                                httpsConfigUrl = new Endpoint(securityServer.getSecureUrl());
                        } catch(Exception e) {
                            cat.error("Unable to create URL of configured HTTP transport for local server.",e);
                        }
                    }

                    if (httpRuntimeUrl != null) {

                        // check runtime-provided HTTP URL first. If it is not valid, check configured HTTP URL,
                        // with path and port of runtime-provided HTTP URL.
                        String httpPath = httpRuntimeUrl.toExternalForm();
                        if(!checkUrl(httpPath)) {
                            cat.warn("HTTP URL of local server  (determined by runtime) is not reachable via console: "+httpPath);
                            // check configured HTTP URL; if it is valid use its host (since localhost sometimes sucks)
                            if(httpConfigUrl != null) {
                                // The fallback keeps the runtime scheme, port, context path and
                                // location and takes only the host from the configuration; for
                                // example, a runtime address on localhost port 6060 with a
                                // configured host srv1 is retried on srv1 port 6060.
                                httpPath = new Endpoint(httpRuntimeUrl.getScheme(),
                                                                null, // domain
                                                                httpConfigUrl.getHost(), // host
                                                                httpRuntimeUrl.getPort(),
                                                                httpRuntimeUrl.getContextPath(),
                                                                httpRuntimeUrl.getLocation()).toExternalForm();
                                // If this fallback also fails, only a warning is logged and the
                                // configured URL stays as it was.
                                if(!checkUrl(httpPath)) {
                                    cat.warn("HTTP URL configured for server "+securityServer.getServerName()+" (with runtime-determined port and path) "
                                             + "is not reachable via console: "+httpPath);
                                } else {
                                    securityServer.setUrl(httpPath);
                                }
                            }
                            else {
                                cat.warn("Invalid HTTP URL specified in configuration for server "+securityServer.getServerName()+" : "+httpConfigUrl);
                            }
                        } else {
                            // going forward with guess.
                            securityServer.setUrl(httpPath);
                        }
                    }

                    // HTTPS order: first the configured host with runtime port and path, then the
                    // runtime address as given; alive records whether the first try answered.
                    if (securityServer.isHttps() && httpsRuntimeUrl != null) {
                        boolean alive=false;
                        // check configured HTTPS host with runtime-determined path and port
                        if (httpsConfigUrl != null) {
                            String httpsPath = new Endpoint(httpsRuntimeUrl.getScheme(),
                                    null, // domain
                                    httpsConfigUrl.getHost(), // host
                                    httpsRuntimeUrl.getPort(), // port
                                    httpsRuntimeUrl.getContextPath(), // path
                                    httpsRuntimeUrl.getLocation()).toExternalForm();
                            // A failed first try may switch HTTPS off when wasp.servlet.transport
                            // is set, but the runtime address is still tried below and a success
                            // there turns it back on.
                            if (!(alive = checkUrl(httpsPath))) {
                                cat.error("HTTPS URL configured for server " + securityServer.getServerName() + " (with runtime-determined path and port) "
                                        + "is not reachable via console: "+httpsPath);
                                String val = (String) Wasp.getInitialArguments().get("wasp.servlet.transport");
                                if(val != null) {
                                    // disable HTTPS since server does not support it.
                                    securityServer.setHttps(false);
                                }
                            } else {
                                // configured url seemed to work.
                                securityServer.setSecureUrl(httpsPath);
                            }
                        } else {
                            cat.error("Invalid HTTPS URL specified in configuration for server "+securityServer.getServerName()+" : "+httpsConfigUrl+" , "
                                    + "trying HTTPS URL of local server (determined by runtime)");
                        }
                        // Reached when there was no configured HTTPS endpoint or its probe failed.
                        if ( !alive ) {
                            // check runtime HTTPS
                            String httpsPath = httpsRuntimeUrl.toExternalForm();
                            // double check completely runtime purposed URL
                            if(!checkUrl(httpsPath)) {
                                cat.error("HTTPS URL of local server  (determined by runtime) is not reachable via console: "+httpsPath);
                                String val = (String) Wasp.getInitialArguments().get("wasp.servlet.transport");
                                if(val != null) {
                                    // disable HTTPS since server does not support it.
                                    securityServer.setHttps(false);
                                }
                            }
                            else {
                                // it worked.
                                cat.info("Using HTTPS URL termined by runtime: "+httpsPath);
                                securityServer.setSecureUrl(httpsPath);
                                // Set true explicitly because an earlier failed probe may have
                                // cleared the flag.
                                securityServer.setHttps(true);
                            }
                        }

                    }
                    // The local server becomes its domain's current server and that domain the
                    // manager's current one; if several domains hold a local server, the last one
                    // read wins.
                    securityDomain.setCurrentServer(securityServer.getServerName());
                    setCurrentDomain(domain.getName());
                }
            }
            // Added under its name, so two configured domains with the same name leave only the
            // later one.
            domains.put(securityDomain.getName(), securityDomain);
        }
        // getCurrentServer falls back to a domain from the map when no local server set the
        // current domain, so this fails only if that domain has no current server.
        if(getCurrentServer()==null) throw new ConfigurationException("Invalid config file: no default server.");
    }

    private void initializePluginServices(Context context)
    {
        // process plug-in
        WebConfigurator webConfigurator = context.getWebConfigurator();

        // Plugins are read in the order the configurator lists their names; a plugin with no
        // services, or a null service array, adds nothing.
        String[] pluginNames = webConfigurator.getPluginNames();

        for (int i = 0; i < pluginNames.length; i++)
        {
            String pluginName = pluginNames[i];
            ConsolePlugin consolePlugin = (ConsolePlugin) webConfigurator.getPluginConfiguration(pluginName, consolePluginClass == null ? (consolePluginClass = loadClass("com.ixretia.wasp.management.console.web.config.ConsolePlugin")) : consolePluginClass);

            // add plug-in services
            ConsoleConfiguration.ManagementConsole.DomainManager.Services services = consolePlugin.getServices();
            if (services != null)
            {
                ConsoleConfiguration.ManagementConsole.DomainManager.Services.Service[] pluginServiceInfos = services.getService();
                if (pluginServiceInfos != null)
                {
                    for (int j = 0; j < pluginServiceInfos.length; j++)
                    {
                        ConsoleConfiguration.ManagementConsole.DomainManager.Services.Service pluginServiceInfo = pluginServiceInfos[j];
                        // Same key as core entries, so a plugin entry overrides a core entry for
                        // the same interface, and a later plugin overrides an earlier one.
                        apiInfos.put(pluginServiceInfo.getIfaceClass(), pluginServiceInfo);
                    }
                }
            }
        }
    }

    public Server getCurrentServer()
    {
        // Needs at least one domain, since getCurrentDomain returns null when the map is empty.
        return getCurrentDomain().getCurrentServer();
    }

    public SecurityDomain getCurrentDomain()
    {
        // HashMap order is unspecified, so the fallback is whichever domain the map yields first,
        // not necessarily the first configured.
        SecurityDomain ret = (SecurityDomain)domains.get(currentDomainName);
        if(ret!=null)
            return ret;
        else if(domains.values().iterator().hasNext())
            return (SecurityDomain)domains.values().iterator().next();
        else return null;
    }

    public void setCurrentDomain(SecurityDomain currentDomain)
    {
        setCurrentDomainName(currentDomain.getName());
    }

    /**
     * Stores the name without checking that such a domain exists; getCurrentDomain then falls
     * back.
     */
    public void setCurrentDomain(String currentDomain)
    {
        currentDomainName = currentDomain;
    }

    public SecurityDomain getDomain(String domainName)
    {
        return (SecurityDomain) domains.get(domainName);
    }

    public String[] getDomainNames()
    {
        // Each call returns a new array, so changing it does not change the map, though the domain
        // objects themselves are shared.
        return (String[]) domains.keySet().toArray(new String[0]);
    }

    public SecurityDomain[] getDomains()
    {
        return (SecurityDomain[]) domains.values().toArray(new SecurityDomain[0]);
    }

    public void addDomain(SecurityDomain domain)
    {
        // Replaces any domain of the same name without logging it out, unlike removeDomain.
        domains.put(domain.getName(), domain);
    }

    public void removeDomain(String domainName)
    {
        SecurityDomain domain = getDomain(domainName);
        if (domain == null)
            return;

        // An unknown name returns above; a known domain is logged out before it leaves the map.
        domain.logout();

        domains.remove(domain.getName());
    }

    // Public interface methods ----------------------------------------------
    public void valueUnbound(ServerSessionBindingEvent event)
    {
        // Unbinding logs out every domain; binding needs no action.
        logout();
    }

    public void valueBound(ServerSessionBindingEvent event)
    {
    }


    /**
     * Logs out each domain but keeps all of them in the map, so they stay listed afterwards.
     */
    public void logout()
    {
        Collection vals = domains.values();
        Iterator i = vals.iterator();

        while (i.hasNext())
        {
            SecurityDomain domain = (SecurityDomain) i.next();
            domain.logout();
        }
    }

    /**
     * Rebuilds the stored domain and server lists from the in-memory domains and saves them
     * through the configurator; allowed only when a local server exists and implies AllPermission,
     * otherwise a SecurityException is thrown.
     */
    public void flushConfiguration(Context context)
                            throws ConfigurationException
    {
        cat.debug( "Saving Domains & Servers configuration..." );

        if ( getLocalServer() == null || !getLocalServer().implies( new AllPermission() ) )
            throw new SecurityException("Only administrator on local server can save this settings.");

         ConsoleConfiguration c = null;
        c = (ConsoleConfiguration) context.getWebConfigurator().getConfiguration();

        ConsoleConfiguration.ManagementConsole.DomainManager domainManagerConf = c.getManagementConsole().getDomainManager();

        // reset names
        ConsoleConfiguration.ManagementConsole.DomainManager.Servers.Server[] servers = domainManagerConf.getServers().getServer();
        // Names are cleared on the old entries before both lists are replaced with empty arrays
        // below.
        for(int i=0;i<servers.length;i++)
        {
            ConsoleConfiguration.ManagementConsole.DomainManager.Servers.Server server = servers[i];
            server.setName(null);
        }

        // reset names
        ConsoleConfiguration.ManagementConsole.DomainManager.SecurityDomains.Domain[] domains = domainManagerConf.getSecurityDomains().getDomain();
        for(int i=0;i<domains.length;i++)
        {
            ConsoleConfiguration.ManagementConsole.DomainManager.SecurityDomains.Domain domain = domains[i];
            domain.setName(null);
        }
        // Both lists start empty, so servers or domains removed in the console are absent from the
        // saved configuration.
        domainManagerConf.getServers().setServer(new ConsoleConfiguration.ManagementConsole.DomainManager.Servers.Server[0]);
        domainManagerConf.getSecurityDomains().setDomain(new ConsoleConfiguration.ManagementConsole.DomainManager.SecurityDomains.Domain[0]);

        // this.domains is the manager's map; the local array named domains above hides the field
        // inside this method.
        Iterator iterator = this.domains.values().iterator();
        while (iterator.hasNext())
        {
            SecurityDomain securityDomain = (SecurityDomain) iterator.next();

            ConsoleConfiguration.ManagementConsole.DomainManager.SecurityDomains.Domain domainConf = domainManagerConf.getSecurityDomains().newDomain();
            domainConf.setName(securityDomain.getName());
            domainConf.setDescription(securityDomain.getDescription());
            domainManagerConf.getSecurityDomains().addDomain(domainConf);

            Server[] domServers = securityDomain.getServers();
            for (int i = 0; i < domServers.length; i++)
            {
                Server server = domServers[i];

                ConsoleConfiguration.ManagementConsole.DomainManager.SecurityDomains.Domain.Server serverDomConf = domainConf.newServer();
                // Domain entries refer to servers by name, the same id init looks up among the
                // server entries.
                serverDomConf.setId(server.getServerName());
                domainConf.addServer(serverDomConf);

                // Scans the server entries already added, so a name shared by two domains yields
                // one entry whose URLs and flags come from the first domain reached; a server with
                // a null name never matches and is added each time.
                ConsoleConfiguration.ManagementConsole.DomainManager.Servers.Server[] serverList = domainManagerConf.getServers().getServer();
                boolean founded = false;
                for (int j=0; j<serverList.length; j++){
                    ConsoleConfiguration.ManagementConsole.DomainManager.Servers.Server serverConf = serverList[j];
                    if (server.getServerName() != null && server.getServerName().equals(serverConf.getName())) founded=true;
                }
                if (!founded){

                    ConsoleConfiguration.ManagementConsole.DomainManager.Servers.Server newServerConf = domainManagerConf.getServers().newServer();
                    newServerConf.setLocal(server.isLocal());
                    newServerConf.setName(server.getServerName());
                    newServerConf.setDescription(server.getDescription());
                    newServerConf.setUrl(server.getUrl());
                    newServerConf.setSecureUrl(server.getSecureUrl());
                    newServerConf.setHttps(server.isHttps());

                    domainManagerConf.getServers().addServer(newServerConf);
                }
            }
        }
        // The edits above act on the configuration object; this call asks the configurator to save
        // it.
        context.getWebConfigurator().flushConfiguration();
    }

    public String getCurrentDomainName()
    {
        return currentDomainName;
    }

    public void setCurrentDomainName(String currentDomainName)
    {
        this.currentDomainName = currentDomainName;
    }

    public SecurityDomain getLocalDomain()
    {
        // Returns the first domain, in map order, that holds any local server, or null when none
        // does.
        Iterator iDomain = domains.values().iterator();
        while(iDomain.hasNext())
        {
            SecurityDomain domain = (SecurityDomain)iDomain.next();
            Server[] servers = domain.getServers();
            for(int i = 0; i < servers.length; i ++)
            {
                Server server = servers[i];
                if(server.isLocal())
                    return domain;
            }
        }
        return null;
    }

    public Server getLocalServer()
    {
        // Picks the first local server inside that domain; local servers in other domains are not
        // considered.
        SecurityDomain domain = getLocalDomain();
        if(domain == null)
            return null;

        Server[] servers = domain.getServers();

        for(int i = 0; i < servers.length; i ++)
        {
            Server server = servers[i];
            if(server.isLocal())
                return server;
        }

        return null;
    }

    /**
     * Flattens every domain's servers, so a Server object held by two domains appears twice.
     */
    public Server[] getServers()
    {
        Iterator iDomain = domains.values().iterator();
        ArrayList servers = new ArrayList();
        while(iDomain.hasNext())
        {
            SecurityDomain domain = (SecurityDomain)iDomain.next();
            Server[] domainServers = domain.getServers();
            for(int i = 0; i < domainServers.length; i ++)
            {
                Server server = domainServers[i];
                servers.add(server);
            }
        }

        return (Server[])servers.toArray(new Server[0]);
    }

    /**
     * Returns true when no server in any domain uses the name, so false means the name is taken.
     */
    public boolean checkServerName(String serverName)
    {
        Server[] servers = getServers();
        for(int i = 0; i < servers.length; i ++)
        {
            Server server = servers[i];
            if(server.getServerName().equals(serverName))
                return false;
        }
        return true;
    }

    /**
     * Probes a base URL by looking up the PingService at that URL plus the configured service path
     * and calling isAlive; every failure counts as unreachable except an SSL peer verification
     * failure during lookup.
     */
    private boolean checkUrl(String url)
    {

        try
        {
            // find path to PingService
            ConsoleConfiguration.ManagementConsole.DomainManager.Services.Service service = (ConsoleConfiguration.ManagementConsole.DomainManager.Services.Service) apiInfos.get((pingServiceClass == null ? (pingServiceClass = loadClass("org.ixretia.wasp.admin.PingService")) : pingServiceClass).getName());
            // The PingService class is resolved once and cached in pingServiceClass, serving both
            // as the apiInfos key and as the lookup type.
            PingService api = (PingService) Registry.lookup(url + service.getPath(), (pingServiceClass == null ? (pingServiceClass = loadClass("org.ixretia.wasp.admin.PingService")) : pingServiceClass));
            IRegistry registry = (IRegistry)org.garnetor.wasp.Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
            ServiceClient sc = registry.getServiceClient(api);
            WaspSecurity.setInitiatingProvider(sc, null);

            return api.isAlive();
        }
        catch (Exception e)
        {
            if (e instanceof LookupException) { 
                Throwable reason = ((LookupException)e).getRootException();
                // An SSLPeerUnverifiedException as root cause is taken as a live server that
                // demands client authentication, so the probe reports true.
                if (reason != null && reason instanceof SSLPeerUnverifiedException) {
                    cat.debug("SSL client authentication required.");
                    return true;
                }
            }
            cat.error("Ixretia Server Admin Console: ", e);
            // Every other failure, including a missing PingService entry that makes service null
            // above, is logged and reported as unreachable.
            return false;
        }
    }
	
	/**
	 * Filled by loadClass on first use; null means not yet resolved.
	 */
	static Class domainManagerClass;
	static Class consolePluginClass;
	static Class pingServiceClass;
	
	/**
	 * Turns a missing class into NoClassDefFoundError, an unchecked Error, so callers need no try
	 * block.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} 
		catch (java.lang.ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}
}
