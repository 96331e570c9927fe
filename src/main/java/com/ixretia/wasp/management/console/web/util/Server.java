/*
 * Represents one managed server in the console and hands out typed remote service clients for it.
 * getApi looks clients up in a per-server map keyed by interface and security mode. On a miss,
 * createApi builds the client from the domain manager's service settings, this server's plain or
 * secure URL and, for secured calls, credentials from the owning SecurityDomain. Each client is
 * wrapped in a dynamic proxy whose handler reuses results kept in the current call context,
 * retries once after an expired security context and can log call timings. The secure flag and the
 * permission set are loaded lazily by initSecureInfo and reset by logout, and changing either URL
 * drops the cached clients and the version string.
 */
package com.ixretia.wasp.management.console.web.util;

import com.garnetor.debug.Category;
import com.ixretia.wasp.bc.SysServices;
import com.ixretia.wasp.management.console.web.config.ConsoleConfiguration;
import com.ixretia.web.Context;
import com.ixretia.web.config.ConfigurationException;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.NoSuchProviderException;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.garnetor.security.ContextExpiredException;
import org.garnetor.security.Credentials;
import org.garnetor.security.WASPPrincipal;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.WaspSecurity;
import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.webservice.client.WebServiceLookupException;
import org.ixretia.wasp.admin.PingService;
import org.ixretia.wasp.admin.PolicyManagement;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.IRegistry;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.Registry;
import org.ixretia.wasp.webservice.ServiceClient;

public class Server implements Serializable {
    static private Category cat = Category.getCategory(Server.class.getName());

    /**
     * Whether the server is reached over HTTPS; createApi picks secureUrl only when this is set,
     * and needSSLClientAuthentication returns false at once without it.
     */
    boolean https;
    boolean alive;
    private String serverName;
    private String description;
    private String url;
    private String secureUrl;
    /**
     * Proxied service clients keyed by interface name plus ':' and the security flag; emptied by
     * logout and by any change of url or secureUrl.
     */
    private HashMap apiHashMap = new HashMap();
    private SecurityDomain domain;
    private boolean local;
    private PermissionCollection permissionCollection;
    /**
     * True while the secure flag still has to be probed; initSecureInfo clears it before probing
     * and sets it back after a failure, so the next call tries again.
     */
    private boolean initSecureInfo = true;
    private boolean secure;
    /**
     * Version text parsed from PingService, loaded by the first getApi call and reset when a URL
     * changes.
     */
    private String implVersion = null;
    public final static String SERVICE_CACHE = "wasp.mgmt.console.services.cache";
    /**
     * Memo for needSSLClientAuthentication: 0 means not yet known, 1 means client authentication
     * is required, 2 means it is not.
     */
    private int needSSLClientAuth;


    public Server(String serverName, String description, String url, String secureUrl, boolean local) {
        this.serverName = serverName;
        this.description = description;
        this.url = url;
        this.secureUrl = secureUrl;
        this.local = local;
    }

    /**
     * Gets the serverName attribute of the Server object.
     *
     * @return The serverName value
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * Sets the serverName attribute of the Server object.
     *
     * @param newServerName The new serverName value
     */
    public void setServerName(String newServerName) throws ConfigurationException {
        // A null name is rejected before any domain state is touched.
        if (newServerName == null) {
            throw new IllegalArgumentException("Server name can not be null");
        }
        if (domain == null) {
            serverName = newServerName;
        } else {
            if (!newServerName.equals(serverName)) {
                // The server is removed under its old name before the field changes, then re-added
                // so the domain indexes it by the new name.
                domain.removeServer(serverName);
                serverName = newServerName;
                domain.addServer(this);
            }
            // Runs even when the name is unchanged, so a domain without a current server adopts
            // this one.
            if (domain.getCurrentServer() == null) {
                domain.setCurrentServer(newServerName);
            }
        }
    }

    /**
     * Gets the url attribute of the Server object.
     *
     * @return The url value
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets the url attribute of the Server object.
     *
     * @param url The new url value
     */
    public void setUrl(String url) {
        // Clients are built against the old address, so a changed URL drops them and the parsed
        // version; an equal URL keeps the cache.
        if (!this.url.equals(url)) {
            apiHashMap.clear();
            implVersion = null;
        }
        this.url = url;
    }

    /**
     * Gets the api attribute of the Server object.
     *
     * @param iFace API interface
     * @return The api value
     */
    public Object getApi(Class iFace, boolean secure) throws ConfigurationException, SecurityException {
        // The version probe runs first, and it creates and caches the unsecured PingService client
        // itself.
        if (implVersion == null) {
            implVersion = getImplVersion();
        }
        // The key is the interface name plus the security mode, e.g.
        // "org.ixretia.wasp.admin.PingService:false". Secured and unsecured clients of one
        // interface are kept apart.
        Object api = apiHashMap.get(iFace.getName() + ":" + secure);
        // A miss builds the client; createApi stores it under the same key.
        if (api == null) {
            api = createApi(iFace, secure);
        }
        return api;
    }

    public Object getApi(Class iFace) throws ConfigurationException, SecurityException {
        // The security mode defaults to the server's secure flag, which may trigger the remote
        // probe in initSecureInfo.
        return getApi(iFace, isSecure());
    }

    private String getImplVersion() throws ConfigurationException, SecurityException {
        PingService service = (PingService) createApi(PingService.class, false);
        String version = service.getVersion();
        int index1 = version.indexOf("interface version");
        String ver = "interface version";
        // Skips the 17-character label and one separator character. Example: for "... interface
        // version 12.34.5 (x)" startIndex points at '1'; the loop advances endIndex before
        // reading, accepts digits and only the first dot, stops at the second dot and returns
        // "12.34".
        int startIndex = index1 + ver.length() + 1;
        int endIndex = startIndex;
        boolean firstDot = true;
        while (true) {
            endIndex++;
            char znak = version.charAt(endIndex);
            if (znak >= '0' && znak <= '9') {
                continue;
            }
            if (znak == '.' && firstDot == true) {
                firstDot = false;
                continue;
            }
            break;
        }
        return version.substring(startIndex, endIndex);
    }

    private Object createApi(Class iFace, boolean secure) throws ConfigurationException, SecurityException {
        DomainManager manager = domain.getManager();
        // Service settings come from the domain manager, keyed by the interface's fully qualified
        // name; an unconfigured interface is a configuration error.
        ConsoleConfiguration.ManagementConsole.DomainManager.Services.Service service = (ConsoleConfiguration.ManagementConsole.DomainManager.Services.Service) manager.apiInfos.get(iFace.getName());
        if (service == null) {
            throw new ConfigurationException("Invalid config file: Can't find configuration for service " + iFace.toString() + ".");
        }
        String serverUrl;
        // The secure URL is used only when the service asks for HTTPS, this server has HTTPS on
        // and the service has a non-empty path; otherwise the plain URL is used.
        if (service.isHttps() && isHttps() && service.getPath() != null && service.getPath().length() > 0) {
            serverUrl = secureUrl;
        } else {
            serverUrl = url;
        }
        String serviceUrl = serverUrl + service.getPath();
        String[] acceptingProviders = null;
        Credentials[] creds = null;
        if (secure) {
            // Secured clients need a non-empty password from the domain before any remote lookup
            // is attempted.
            if (domain.getPass() == null || domain.getPass().length == 0) {
                throw new SecurityException("Password can not be NULL");
            }
            try {
                acceptingProviders = SysServices.getAnRequirementsForEndpoint(url, service.getSysname());
            } catch (WebServiceLookupException e) {
                cat.error("Unable to get Security Requirements", e);
                throw new SecurityException("Unable to get Security Requirements for " + service.getPath());
            }
            // If the endpoint names no accepting providers, creds stays null and the client is
            // looked up without credentials.
            if (acceptingProviders.length == 0) {
                creds = null;
            } else {
                try {
                    String authData = new String(domain.getPass(), "UTF-8");
                    if (needSSLClientAuthentication()) {
                        // With SSL client authentication the array gets one extra last slot for
                        // the SSL credentials; for example, two providers give a length of 3, with
                        // slots 0 and 1 for the providers and slot 2 for SSL.
                        creds = new Credentials[acceptingProviders.length + 1];
                        creds[acceptingProviders.length] = WaspSecurity.acquireClientCredentials(domain.getUsername(), authData, "SSL");
                        WaspSecurity.setCredentials((ServiceClient) null, creds);
                    } else {
                        creds = new Credentials[acceptingProviders.length];
                    }
                    for (int i = 0; i < acceptingProviders.length; i++) {
                        creds[i] = WaspSecurity.acquireClientCredentials(domain.getUsername(), authData, acceptingProviders[i]);
                        // A null credential from any provider aborts with SecurityException, which
                        // the generic catch below rethrows wrapped in RuntimeWrappedException.
                        if (creds[i] == null) {
                            throw new SecurityException("Authentication failed for mechanism " + acceptingProviders[i]);
                        }
                    }
                } catch (NoSuchProviderException e) {
                    throw new RuntimeWrappedException(e);
                } catch (Exception e) {
                    throw new RuntimeWrappedException(e);
                }
            }
        }
        Object api = null;
        try {
            Map properties = new HashMap();
            // 1000 * 60 * 5 = 300000, five minutes in milliseconds, passed as a string property.
            properties.put("connection.timeout", String.valueOf(1000 * 60 * 5));
            if (creds != null) {
                api = SysServices.lookup(serverUrl, service.getSysname(), iFace, "4.6", properties);
                SysServices.setCredentials(api, creds);
                // The first provider the endpoint accepts is the one that starts authentication.
                SysServices.setInitiatingProvider(api, acceptingProviders[0]);
            } else {
                api = SysServices.lookup(serverUrl, service.getSysname(), "4.6", properties);
            }
        } catch (LookupException e) {
            String msg = "API:  " + serviceUrl + " " + iFace.getName() + " can not be created. ";
            cat.error(msg, e);
            throw new ConfigurationException(msg, e);
        } catch (Exception e) {
            String msg = "API:  " + serviceUrl + " " + iFace.getName() + " can not be created. ";
            cat.error(msg, e);
            throw new RuntimeWrappedException(msg, e);
        }
        // The proxy routes every call through ServerInvocationHandler; the proxy, not the raw
        // client, is what gets cached and returned.
        api = Proxy.newProxyInstance(
                api.getClass().getClassLoader(),
                new Class[]{iFace},
                new ServerInvocationHandler(api));
        apiHashMap.put(iFace.getName() + ":" + secure, api);
        return api;
    }

    /**
     * Gets the secureUrl attribute of the Server object.
     *
     * @return The secureUrl value
     */
    public String getSecureUrl() {
        return secureUrl;
    }

    /**
     * Sets the secureUrl attribute of the Server object.
     *
     * @param secureUrl The new secureUrl value
     */
    public void setSecureUrl(String secureUrl) {
        // Same rule as setUrl: a different secure URL clears the cached clients and the version.
        if (!this.secureUrl.equals(secureUrl)) {
            apiHashMap.clear();
            implVersion = null;
        }
        this.secureUrl = secureUrl;
    }

    /**
     * Dropping the clients discards the credentials bound to them; the permission set and secure
     * flag are fetched again on next use, while implVersion is kept.
     */
    public void logout() {
        apiHashMap.clear();
        permissionCollection = null;
        initSecureInfo = true;
    }


    /**
     * Gets the local attribute of the Server object.
     *
     * @return The local value
     */
    public boolean isLocal() {
        return local;
    }

    /**
     * Sets the local attribute of the Server object.
     *
     * @param local The new local value
     */
    public void setLocal(boolean local) {
        this.local = local;
    }

    /**
     * Gets the domain attribute of the Server object.
     *
     * @return The domain value
     */
    public SecurityDomain getDomain() {
        return domain;
    }

    /**
     * Sets the domain attribute of the Server object.
     *
     * @param domain The new domain value
     */
    public void setDomain(SecurityDomain domain) {
        this.domain = domain;
    }

    /**
     * Pings the server to find out whether it is alive.
     *
     * @return The alive value
     */
    public boolean isAlive() {
        // Uses the unsecured client; any failure, including failure to build the client, reads as
        // not alive.
        try {
            PingService service = (PingService) getApi(PingService.class, false);
            return service.isAlive();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Gets the description attribute of the Server object.
     *
     * @return The description value
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description attribute of the Server object.
     *
     * @param description The new description value
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gets the version of server information from server.
     *
     * @return The required value
     */
    public String getServerVersion() {
        String ret = null;
        try {
            PingService service = (PingService) getApi(PingService.class, false);
            ret = service.getVersion();
        } catch (Exception e) {
            // Any failure yields this fixed text instead of an exception.
            ret = "Server is down.";
        }
        return ret;
    }

    /**
     * Gets the permissionCollection attribute of the Server object.
     *
     * @return The permissionCollection value
     */
    public PermissionCollection getPermissionCollection() {
        initSecureInfo();
        return permissionCollection;
    }


    /**
     * Sets the permissionCollection attribute of the Server object.
     *
     * @param permissionCollection The new permissionCollection value
     */
    public void setPermissionCollection(PermissionCollection permissionCollection) {
        // Probing first means a later lazy load won't overwrite the value set here, since that
        // load runs only while the field is null.
        initSecureInfo();
        this.permissionCollection = permissionCollection;
    }


    /**
     * Checks whether the given permission is granted on this server.
     *
     * @param permission the permission to check
     * @return true if the server is not secured or the permission is granted
     */
    public boolean implies(Permission permission) {
        initSecureInfo();
        // An unsecured server allows everything; a secured one without a loaded permission set
        // denies everything.
        if (!isSecure()) {
            return true;
        }
        if (permissionCollection != null) {
            return permissionCollection.implies(permission);
        }
        return false;
    }

    /**
     * Gets the secure attribute of the Server object.
     *
     * @return The secure value
     */
    public boolean isSecure() {
        initSecureInfo();
        return secure;
    }

    public void initSecureInfo() {
        if (initSecureInfo) {
            initSecureInfo = false;
            try {
                // The server counts as secure when its Administration endpoint at the plain URL
                // lists at least one accepting provider.
                String[] providers = SysServices.getAnRequirementsForEndpoint(getUrl(), "Administration");
                if (providers.length > 0) {
                    secure = true;
                } else {
                    secure = false;
                }
            } catch (Exception e) {
                initSecureInfo = true;
                cat.error("Security Error: ", e);
            }
        }
        try {
            // Permissions load once per login, only for a secured server, through a client built
            // with credentials.
            if (permissionCollection == null && secure && domain.isLogged()) {
                PolicyManagement policyManagement = (PolicyManagement) getApi(PolicyManagement.class, true); //get API as admin
                // Without a username or password the principal is passed as null.
                if (domain.getUsername() != null && domain.getPass() != null) {
                    permissionCollection = policyManagement.getPrincipalPermissions(null, new WASPPrincipal(domain.getUsername()));
                } else {
                    permissionCollection = policyManagement.getPrincipalPermissions(null, null);
                }
            }
        } catch (Exception e) {
            // A failed load also forces the secure probe to rerun on the next call.
            initSecureInfo = true;
            cat.error("Security Error: ", e);
        }
    }

    public boolean isHttps() {
        return https;
    }

    public void setHttps(boolean https) {
        this.https = https;
    }

    public void clearCache(Context context) {
        // Clears both the result cache in the current call context and the session caches held by
        // ServiceAdministrationHelper.
        Map m = (Map) Current.getCallContext().getContextData().get(SERVICE_CACHE);
        if (m != null) {
            m.clear();
        }
        ServiceAdministrationHelper.clearCache(context);
    }

    private Map getCache() {
        // The result cache lives in the current call context's data and is created there on first
        // use, so results are shared only within that context.
        Map m = (Map) Current.getCallContext().getContextData().get(SERVICE_CACHE);
        if (m == null) {
            m = new HashMap();
            Current.getCallContext().getContextData().put(SERVICE_CACHE, m);
        }
        return m;
    }

    private Object getCachedResult(Object proxy, java.lang.reflect.Method method, Object[] argObjects) {
        Map cache = getCache();
        String key = getHashKey(proxy, method, argObjects);
        return cache.get(key);
    }

    /**
     * The key joins the hash codes of the client, the method and the argument array with '|',
     * skipping nulls. An Object[] keeps Object's identity hashCode, so arguments match only by
     * array instance, while a no-argument call (null args) gets a key of client and method alone.
     */
    String getHashKey(Object proxy, Method m, Object[] o) {
        StringBuffer ret = new StringBuffer();
        if (proxy != null) {
            ret.append(proxy.hashCode()).append("|");
        }
        if (m != null) {
            ret.append(m.hashCode()).append("|");
        }
        if (o != null) {
            ret.append(o.hashCode());
        }
        return ret.toString();
    }

     private void storeCachedResult(Object api, java.lang.reflect.Method method, Object[] args, Object o) {
         Map cache = getCache();
         String key = getHashKey(api, method, args);
         cache.put(key, o);
     }

    /**
     * Invocation handler around one raw service client; each proxy call is served from the
     * call-context cache or forwarded to the client, then optionally timed, with one retry after
     * an expired context.
     */
    private class ServerInvocationHandler implements InvocationHandler {
        Object api;

        ServerInvocationHandler(Object api) {
            this.api = api;
        }

        public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable {
            long time = System.currentTimeMillis();
            try {
                // The raw client, not the proxy, goes into the key; a null result counts as a
                // miss, so calls returning null always reach the server.
                Object o = getCachedResult(api, method, args);
                if (o == null) {
                    o = method.invoke(api, args);
                    storeCachedResult(api, method, args, o);
                }
                // When this system property is "true", the handler logs the elapsed time, the
                // first interface of the client's class, the method and its arguments joined by ",
                // ", e.g. "[12ms] ...isAlive()".
                if ("true".equals(System.getProperty("management.console.showTimeInfo"))) {
                    String arguments = "";
                    if (args != null) {
                        for (int i = 0; i < args.length; i++) {
                            Object arg = args[i];
                            if (arg != null) {
                                arguments += arg.toString();
                            } else {
                                arguments += "null";
                            }
                            if (i < args.length - 1) {
                                arguments += ", ";
                            }
                        }
                    }
                    cat.info("[" + (System.currentTimeMillis() - time) + "ms] " + api.getClass().getInterfaces()[0].getName() + "." + method.getName() + "(" + arguments + ")");
                }
                return o;
            } catch (InvocationTargetException e) {
                Throwable targetException = e.getTargetException();
                if (targetException != null) {
                    // An expired security context triggers one direct retry; that retry skips the
                    // cache and its result is not stored.
                    if (targetException instanceof ContextExpiredException) {
                        boolean canRepeat = true;
                        // if contains attachment - can't repeat
                        if (args != null) {
                            for (int i = 0; i < args.length; i++) {
                                if (args[i] instanceof MessageAttachment) {
                                    canRepeat = false;
                                }
                            }
                        }
                        // can repeat
                        if (canRepeat) {
                            try {
                                return method.invoke(api, args);
                            } catch (InvocationTargetException ite) {
                                if (ite.getTargetException() != null) {
                                    // Unwraps the retry's failure so callers see the remote
                                    // exception instead of the reflection wrapper.
                                    throw ite.getTargetException();
                                } else {
                                    throw ite;
                                }
                            }
                        } else {
                            throw targetException;
                        }
                    } else {
                        throw targetException;
                    }
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Checks whether the HTTPS endpoint needs an SSL client certificate by looking up PingService
     * at the secure URL with no initiating provider; a LookupException whose root is
     * SSLPeerUnverifiedException means yes. The answers yes and no are kept in needSSLClientAuth.
     */
    public boolean needSSLClientAuthentication() {
        if(!https) return false;
        try {
            switch(needSSLClientAuth){
                case 1: return true;
                case 2: return false;
            }
            PingService api = (PingService) Registry.lookup(secureUrl+"/PingService/",PingService.class);
            IRegistry registry = (IRegistry) org.garnetor.wasp.Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
            ServiceClient sc = registry.getServiceClient(api);
            WaspSecurity.setInitiatingProvider(sc, null);
            // Recorded as not required once the lookup succeeds, before the ping itself; a failing
            // ping still leaves the value at 2.
            needSSLClientAuth = 2;
            api.isAlive();
        } catch (Exception e) {
            if (e instanceof LookupException) {
                Throwable reason = ((LookupException)e).getRootException();
                if(reason != null && reason instanceof SSLPeerUnverifiedException) {
                    cat.debug("SSL client authentication required.");
                    needSSLClientAuth = 1;
                    return true;
                }
            }
            // Other failures are logged and answered with false; if they happen before the memo is
            // set, the check runs again on the next call.
            cat.warn("Ixretia Server Admin Console: ", e);
        }
        return false;
    }
}
