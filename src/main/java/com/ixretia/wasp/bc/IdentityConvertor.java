/*
 * Resolves clients for system services whose configured older interface versions are served as
 * version 4.6. init reads configuration lazily into a service-name map and an item array, and both
 * lookup and getMaintainedServiceItems call it. lookup checks the service, requested version,
 * server URL and source version. It loads the interface class from the default class loader, or
 * else from the service's deployment package through SysServices. Registry then builds a client at
 * the server URL plus the service path. Once initialized is set, the configuration is not read
 * again.
 */
package com.ixretia.wasp.bc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.webservice.LookupException;
import org.ixretia.wasp.webservice.Registry;

/**
 * Description: Default convertor for service upgrading.
 */
public class IdentityConvertor implements Convertor {

    /**
     * Type of configured object.
     */
    private static final String CONFIG_ELEMENT_TYPE = "identityConvertor";
    /**
     * Name of configured object.
     */
    private static final String CONFIG_ELEMENT_NAME = "main";

    /**
     * Set only after a configuration has been read; while it stays false, every lookup and item
     * query retries init.
     */
    private boolean initialized = false;

    private Map serviceName2Infos = new HashMap();
            // key is service name, value is IdentityServiceInfo
    
    private SysServiceItem[] sysServiceItems = null;
        // list of services served by this convertor

    // cached class of IdentityConvertorConfig
    static Class identityConvertorConfigClass;
    
    public Object lookup(String serviceName, String serverURL, String sourceVersion, String requestedVersion)
    throws IllegalArgumentException, LookupException {
        // Passing null params selects the two-argument Registry lookup below.
        return lookup(serviceName, serverURL, sourceVersion, requestedVersion, null);
    }
    
    public Object lookup(String serviceName, String serverURL, String sourceVersion, String requestedVersion,
    Map params) throws IllegalArgumentException, LookupException {
        // If no configuration is found the map stays empty, and the check below rejects every
        // service name.
        init();

        IdentityServiceInfo isi = (IdentityServiceInfo) serviceName2Infos.get(serviceName);
        if (isi == null) {
            throw new IllegalArgumentException("No identity convertor configured for "
                                               + serviceName);
        }

        // Only 4.6 is accepted as the target, the same target init records for every item.
        if ((requestedVersion == null) || !requestedVersion.equals("4.6")) {
            throw new IllegalArgumentException("Unable to provide identity conversion to "
                                              +"interface version "+requestedVersion);
        }

        if (serverURL == null) {
            throw new IllegalArgumentException("serverURL must not be null");
        }

        // The source version must equal one of the comma-separated tokens exactly; with versions
        // "4.0, 4.5" the tokens are "4.0" and " 4.5", so "4.5" is rejected.
        int sourceVersionIndex = isi.versions.indexOf(sourceVersion);

        if (sourceVersionIndex == -1) {
            throw new IllegalArgumentException("Unable to provide identity"
               +" conversion from the source version "+sourceVersion);
        }

        Class interfaceClass = null;
        try {
            // A class missing from the default loader falls through to the package loader instead
            // of failing.
            interfaceClass = Class.forName(isi.interfaceName);
        } catch (ClassNotFoundException e) {
            interfaceClass = null; // skip
        }
        if (interfaceClass == null) {
            // Look for class name from the deployment package.
            SysServices sysServices = SysServices.getInstance();
            if (sysServices == null) {
                throw new LookupException("Unable to get instance of SysServices, it's null");
            }
            // A null result here is reported by the following check.
            interfaceClass = sysServices.loadClassFromPackage(isi.packageName,
                                                              isi.interfaceName);
        }
        if (interfaceClass == null) {
            throw new LookupException("Unable to load class "+isi.interfaceName
                                      +" either from the default classloder of from"
                                      +" the package "+isi.packageName);
        }

        // Plain concatenation: serverURL "base" with service path "/svc" gives "base/svc", so
        // exactly one side must supply the separating slash.
        String url = serverURL +isi.url;
        if (params == null) {
            return Registry.lookup(url, interfaceClass);
        }
        // With params, the URL is passed a second time alongside the map to the extended Registry
        // lookup.
        return Registry.lookup(url, interfaceClass, url, params);
    }

    /*
     *  Initialize data from config files
     */
    private void init()
    {
        // Configuration is fetched from the Configurator service under type identityConvertor and
        // name main.
        if(!initialized) {
            // get configurator service to retrieve configurations
            Configurator cfg = (Configurator)Context.getInstance("org.garnetor.config.Configurator");
            //get configurable for converted type and name
            Configurable configurable = cfg.getConfigurable(CONFIG_ELEMENT_TYPE,CONFIG_ELEMENT_NAME) ;
            // Missing configuration leaves initialized false, so the next call tries again.
            if(configurable==null) {
                // do nothing
                return;
            }
            // The config interface class is looked up once and cached in the static field;
            // classForName turns a missing class into NoClassDefFoundError.
            IdentityConvertorConfig icc = (IdentityConvertorConfig)configurable
                      .narrow((identityConvertorConfigClass == null ?
                              (identityConvertorConfigClass = classForName("com.ixretia.wasp.bc.IdentityConvertorConfig")) :
                              identityConvertorConfigClass));
            if (icc == null) {
                return;
            }
            IdentityConvertorConfig.ServiceConfig[] serviceConfigs = icc.getServices();
            Vector tmpServiceItems = new Vector();
            for (int i=0; i < serviceConfigs.length; i++) {
                IdentityConvertorConfig.ServiceConfig serviceConfig = serviceConfigs[i];
                // Null entries in the configured service array are skipped.
                if (serviceConfig == null) {
                    continue;
                }
                IdentityServiceInfo isi = new IdentityServiceInfo();
                isi.interfaceName = serviceConfig.getInterfaceName();
                isi.packageName = serviceConfig.getPackageName();
                isi.url = serviceConfig.getServicePath();
                isi.versions = string2List(serviceConfig.getVersions());
                isi.serviceName = serviceConfig.getServiceName();
                // A later entry with the same service name replaces the earlier one in the map,
                // though the earlier entry's items stay in the list.
                serviceName2Infos.put(isi.serviceName,isi);
                for (int j=0; j < isi.versions.size(); j++) {
                String v = (String)isi.versions.get(j);
                    // Each non-empty version yields one item from that version to 4.6, carrying
                    // the service path rather than a full URL.
                    if (v != null && !v.equals("")) {
                        tmpServiceItems.add(new SysServiceItemImpl(isi.serviceName,v,"4.6", isi.url));
                    }
                }
            } // for i
            // initialized is set only after the array is built, so an exception in the loop leaves
            // init to run again on the next call.
            sysServiceItems = (SysServiceItem[])tmpServiceItems.toArray(new SysServiceItem[0]);
            initialized = true;
        } // if !initialized
    }


    /**
     * This method creates a List of all values from input String, that are
     * separated by comma character - ",".
     *
     */
    private List string2List(String versions) {
        // Tokens are not trimmed, and consecutive commas yield no empty token: "4.0,,4.5" gives
        // 4.0 and 4.5.
        StringTokenizer st = new StringTokenizer(versions, ",");
        List list = new Vector();
        while (st.hasMoreTokens()) {
            list.add(st.nextToken());
        }
        return list;
    }


    /**
     * This method return list of maintained service items, the instance is able to
     * handle (upgrade).
     *
     * @return list of serviceItems
     *
     */
    public SysServiceItem[] getMaintainedServiceItems() {
        // Returns null when no configuration could be loaded, since only a completed init assigns
        // the array.
        init();
        return sysServiceItems;
    }

    /**
     * @param className name of class
     * @return class pointer
     */
    static Class classForName(String className) {
        try {
            // A missing class is rethrown as NoClassDefFoundError carrying the original message.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Implementation of {@link Convertor.SysServiceItem}
     */
    public static class SysServiceItemImpl implements SysServiceItem {
        /**
         * Values are fixed at construction; init passes 4.6 as target and the configured service
         * path as endpoint.
         */
        private String  serviceName;
        private String  sourceVersion;
        private String  targetVersion;
        private String  serviceEndpoint;

        /**
         * Constructor.
         * @param serviceName
         * @param sourceVersion
         * @param targetVersion
         * @param serviceEndpoint
         */
        public SysServiceItemImpl(String serviceName, String sourceVersion,
                                  String targetVersion, String serviceEndpoint) {
            this.serviceName = serviceName;
            this.sourceVersion = sourceVersion;
            this.targetVersion = targetVersion;
            this.serviceEndpoint = serviceEndpoint;
        }

        /**
         * @return service name
         */
        public String getServiceName() {
            return serviceName;
        }

        /**
         * @return source service version
         */
        public String getSourceVersion() {
            return sourceVersion;
        }

        /**
         * @return target service version
         */
        public String getTargetVersion() {
            return targetVersion;
        }

        /**
         * @return service URL endpoint
         */
        public String getServiceEndpoint() {
            return serviceEndpoint;
        }
    }

    /**
     * Per-service settings copied from one ServiceConfig; versions holds the split tokens of the
     * versions setting.
     */
    class IdentityServiceInfo
    {
        public String interfaceName;
        public String packageName;
        public String url;
        public List versions;
        public String serviceName;
    }


}
