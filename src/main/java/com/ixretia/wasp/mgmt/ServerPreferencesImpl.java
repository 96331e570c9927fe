/*
 * Builds and serves a registry of server preference entries, then reads and writes the
 * configuration each entry points to as DOM elements. The registry holds the admin service's
 * built-in metadata plus generated entries for each deployed transport that a metatransport rule
 * matches. Every public accessor first calls updateMetadata. That rebuilds the three maps when
 * nothing has been built yet or when the repository's transport names differ from the last build.
 * addPreference resolves each entry's configuration interface through package class loaders and
 * records the type-specific name that the accessors later pass to Configurator. Endpoint variants
 * handle entries prefixed "endpoint_" and edit the security provider list of a runtime endpoint's
 * configurable. Returned elements are deep copies with comment nodes stripped.
 */
package com.ixretia.wasp.mgmt;

import com.garnetor.config.xml.XMLConfigurable;
import com.garnetor.config.xml.XMLConfigurator;
import com.garnetor.debug.Category;
import com.garnetor.util.xml.DOMWriter;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.ClassSpaceHelper;
import com.ixretia.wasp.config.Configurable2XML;
import com.ixretia.wasp.dd.DescriptorConverter;
import com.ixretia.wasp.mgmt.config.SecurityProvidersConfigs;
import com.ixretia.wasp.mgmt.preferences.PreferencesHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportRepository;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspSecurity;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.admin.PackageRepository;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.mgmt.ServerPreferences;
import org.ixretia.wasp.mgmt.preferences.PrefsMetadata;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Provides access to Server Preferences in terms of beans.
 */

public class ServerPreferencesImpl
        extends MgmtService
        implements ServerPreferences
{
    static private final Category cat =
            Category.getCategory("com.ixretia.wasp.mgmt.ServerPreferencesImpl");

    /**
     * Lazily created single instance, assigned only inside getInstance under the class lock.
     */
    private static ServerPreferencesImpl ourInstance;

    /**
     * Synchronized on the class so that concurrent first calls still create exactly one instance.
     */
    public static synchronized ServerPreferencesImpl getInstance()
    {
        if (ourInstance == null)
        {
            ourInstance = new ServerPreferencesImpl();
        }
        return ourInstance;
    }

    /**
     * True only after a complete rebuild; cleared by destroy, by a metadata store without built-in
     * entries, and when the transport set changes.
     */
    private boolean inited = false;
    /**
     * Holds only the names whose transport lookup succeeded, so a name whose lookup threw keeps
     * this set unequal to the repository's names and causes a rebuild on the next call.
     */
    private Set lastKnownTransports;

    /**
     * Builds the registry eagerly; later accessors would build it anyway through their own
     * updateMetadata call.
     */
    public synchronized void init()
    {
        updateMetadata();
    }

    private synchronized void updateMetadata()
    {
        // Load the metadata store configuration
        Configurable cable = Configurator.getConfigurable("ServiceInstance", "[system][http://ixretia.com/wasp/app/mgmt_services][AdminServiceInstance]");
        // The admin service instance's configuration, viewed as a metadata store, supplies both
        // the built-in entries (mc) and the transport matching rules (mtran).
        MetadataStoreConfig msc = (MetadataStoreConfig)cable.narrow( MetadataStoreConfig.class );
        MetadataStoreConfig.MetadataConfig[] mc = msc.getMetadata();
        MetadataStoreConfig.MetatransportConfig[] mtran = msc.getMetatransport();

        // Without built-in entries, nothing is rebuilt and inited stays false. The maps are
        // created empty only if none exist yet, so a previous build's contents survive and
        // accessors never meet null maps.
        if (mc == null || mc.length == 0) {
            cat.warn("There are not Server Preferences metadata");
            inited = false;
            if (metadata == null) {
                metadata = Collections.synchronizedMap(new HashMap());
                metadataremap = Collections.synchronizedMap(new HashMap());
                metadataifaces = Collections.synchronizedMap(new HashMap());
            }
            return;
        }
        // An already built registry is kept as long as the repository reports exactly the same
        // transport names as the last successful pass.
        if (inited) {
            // Check if transports are deployed
            TransportRepository trep = (TransportRepository) Context.getInstance(TransportRepository.class.getName());
            Set tnames = trep.getTransportNames();
            if (lastKnownTransports.equals(tnames)) {//transports unchanged. Nothing to do
                return;
            }
            inited = false;
            lastKnownTransports = null;
        }
        // We have to initialize
        metadata = Collections.synchronizedMap(new HashMap());
        metadataremap = Collections.synchronizedMap(new HashMap());
        metadataifaces=Collections.synchronizedMap(new HashMap());

        // Add built in metadata
        if (mc != null)
        {
          // Built-in entries are copied field by field; addPreference drops any whose name is
          // already present.
          for (int i = 0; i < mc.length; i++)
          {
            PrefsMetadata md = new PrefsMetadata();
            md.name = mc[i].getName();
            md.type = mc[i].getConfType();
            md.typeSpecific = mc[i].getConfTypeSpec();
            md.configurationIface = mc[i].getConfIface();
            addPreference(md);
          }
        }
        // Add transports metadata
        TransportRepository trep = (TransportRepository) Context.getInstance(TransportRepository.class.getName());
        Iterator it = trep.getTransportNames().iterator();
        // Refilled during this pass and compared against the repository on later calls.
        lastKnownTransports = new HashSet();
        while (it.hasNext())
        {
            String name = (String)it.next();
            Transport tr;
            // A transport whose lookup throws is logged, left out of lastKnownTransports, and gets
            // no entries.
            try
            {
                tr = trep.getTransportForName(name);
                lastKnownTransports.add(name);
            }
            catch (Throwable t)//Transport cannot be initialized
            {
                cat.warn("Cannot get transport " + name);
                continue;
            }

            // A rule applies when its impl class equals the transport's class name or its match
            // name fits the repository name. The first applying rule wins because of the break
            // below.
            boolean foundMatch = false;
            for (int i = 0; i < mtran.length; i++)
            {
                String tname = mtran[i].getName();
                String tmatchName = mtran[i].getMatchName();
                if (!tr.getClass().getName().equals( mtran[i].getImplClass() )
                        && !matchName(name, tmatchName) )
                {
                    continue;
                }
                foundMatch = true;

                MetadataStoreConfig.MetatransportConfig.SubTypeConfig[] subTypes = mtran[i].getSubtype();
                for (int j = 0; j < subTypes.length; j++)
                {
                    // For example, rule name "HTTP" and subtype type "Server" give
                    // "TransportHTTPServer". If that is taken, k goes 1→2 and the name becomes
                    // "TransportHTTPServer2", then "TransportHTTPServer3", and so on.
                    String basename = "Transport" + tname + subTypes[j].getType();
                    String pbasename = basename;
                    int k = 1;
                    while (metadata.containsKey(pbasename))
                    {
                        pbasename = basename + (++k);
                    }
                    PrefsMetadata md = new PrefsMetadata();
                    md.name = pbasename;
                    md.configurationIface = subTypes[j].getIface();
                    md.type = subTypes[j].getConfType();
                    // The "@matchName" placeholder is replaced by the transport's repository name,
                    // so each matched transport gets its own configuration key. getConfTypeSpec
                    // must not return null here.
                    md.typeSpecific = subTypes[j].getConfTypeSpec().equals("@matchName")?name : subTypes[j].getConfTypeSpec();
                    addPreference(md);
                }
                break;
            }
            if (!foundMatch)
            {
                cat.debug("Unknown transport " + name + " - it will not be listed in server preferences");
            }
        }
        // Set only after every transport has been examined, so an exception earlier in the pass
        // leaves the registry marked unbuilt.
        inited = true;
    }

    /**
     * A leading "*" means suffix match, so "*Secure" matches "httpSecure"; any other pattern must
     * equal the name exactly. A null pattern throws NullPointerException.
     */
    private boolean matchName(String name, String match) {
        if (!match.startsWith("*")) {
            return name.equals(match);
        } else {
            return name.endsWith(match.substring(1));
        }
    }


    // This is metadata storage
    private Map metadata;
    /**
     * metadataremap maps an entry name to the type-specific id actually passed to Configurator.
     * That id is either the entry's own typeSpecific or the package-encoded variant found in
     * addPreference.
     */
    private Map metadataremap;
    /**
     * Maps an entry name to the loaded Class of its configuration interface; setPreferences
     * narrows configurables to this class.
     */
    private Map metadataifaces;
    // This is for internal additions.
    // (Services or transports might requires these)
    public synchronized void addPreference(PrefsMetadata md)
    {
        // Walks packages in repository order, loading the interface through each package's class
        // space. It stops at the first package where Configurator knows the configurable, either
        // under the plain type-specific name or under the package-encoded one. If the final
        // fallback load fails, the entry is silently not registered.
        PackageRepository packageRepository = (PackageRepository)Context.getInstance(
                PackageRepository.class.getName());
        PackageInfo pis[] = packageRepository.getAllPackages();

        if (metadata.containsKey(md.name))
        {
            cat.error("There is a duplicated Server Preferences metadata - ignoring it");
        }
        else
        {
            try
            {
                // Declared outside the loop so that j == pis.length afterwards means no package
                // produced a configurable.
                int j = 0;
                for ( ; j < pis.length; j++)
                {
                    String classLoader = pis[j].classLoader;

                    ClassSpace cs = ClassSpaceHelper.getClassSpace(classLoader);

                    ClassLoader cl = cs.getClassLoader();

                    try
                    {
                        // A ClassNotFoundException from one package's loader is swallowed by the
                        // catch below, and the search moves on to the next package.
                        Class iface = cl.loadClass(md.configurationIface);
                        metadataifaces.put(md.name,iface);
                        // Try to use configurationIface if possible
                        Configurable pcable =
                            Configurator.getConfigurable(md.type, md.typeSpecific);
                        if (pcable != null)
                        {    
                            //packageContext depended name mapping is not used
                            break;
                        }
                        else
                        {// There is packageContext depended name mapping - try it
                            // The encoded name combines the package's context, target namespace
                            // and the original type-specific name; it is stored in metadataremap
                            // only if Configurator knows it.
                            String newts=DescriptorConverter.encodeName(pis[j].pckg.context, pis[j].pckg.targetNamespace , md.typeSpecific);
                            pcable = Configurator.getConfigurable(md.type, newts);
                            if (pcable != null)
                            {    
                              //packageContext depended name mapping is used
                              metadataremap.put(md.name,newts);
                              break;
                            }
                        }
                    }
                    catch( ClassNotFoundException e ){}
                }
                // With no matching package, the interface is loaded without initialization through
                // this class's own loader. This overwrites any Class stored by a package that
                // loaded the interface but had no configurable.
                if (j == pis.length)
                {
                    Class iface = Class.forName(md.configurationIface,false,getClass().getClassLoader());
                    metadataifaces.put(md.name,iface);
                }
                metadata.put(md.name, md);
                // Entries found under their plain name get an identity mapping, so the accessors
                // can always look up metadataremap by entry name.
                if (metadataremap.get(md.name) == null)
                {
                    metadataremap.put(md.name, md.typeSpecific);
                }
                    
            }
            catch (ClassNotFoundException e)
            {
            }
        }

    }
    



    /**
     * Only metadata and inited are cleared; because inited is false, the next updateMetadata call
     * rebuilds the registry.
     */
    public synchronized void destroy()
    {
        metadata = null;
        inited = false;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private ServerPreferencesImpl()
    {
    }

    /**
     * Returns every non-endpoint entry in the map's iteration order, which is not guaranteed to be
     * stable between rebuilds.
     */
    public synchronized PrefsMetadata[] getPrefsMetadata() throws AdminServiceException
    {
        updateMetadata();
        List ret = new ArrayList();
        for (Iterator iterator = metadata.values().iterator(); iterator.hasNext();)
        {
            PrefsMetadata p = (PrefsMetadata)iterator.next();
            if (!p.name.startsWith("endpoint_")) {
                ret.add(p);
            }
        }
        return (PrefsMetadata[])ret.toArray(new PrefsMetadata[0]);
    }

    public synchronized Element getPreferences(PrefsMetadata prefs)
            throws AdminServiceException
    {
        updateMetadata();
        // Membership is tested with PrefsMetadata.equals against the stored values, so callers
        // should pass an entry obtained from getPrefsMetadata.
        if (!metadata.containsValue(prefs))
        {
            AdminServiceException e = new AdminServiceException(
                    "Required unknown Server Preferences (" +
                    prefs.name + ":" + prefs.type + ":" + prefs.typeSpecific +
                    prefs.configurationIface + ")"
            );
            cat.error(e);
            throw e;
        }
        // Looks up the configurable by the remapped type-specific name, not by prefs.typeSpecific.
        String newtypespec = (String)metadataremap.get(prefs.name);
        Configurable cable =
            Configurator.getConfigurable(prefs.type, newtypespec);
        if (cable == null)
        {
            AdminServiceException e = new AdminServiceException(
                "Inconsistency in configure storage - null configuration for " +
                prefs.name);

            cat.error(e);
            throw e;
        }
        // Only XML-backed configurables can expose their stored element.
        if (!(cable instanceof XMLConfigurable))
        {
            AdminServiceException e = new AdminServiceException(
                "XML configure storage is required for " +
                prefs.name);

            cat.error(e);
            throw e;
        }
        Element dom = ((XMLConfigurable )cable).getConfigElement();
        if (dom == null)
        {
            AdminServiceException e = new AdminServiceException(
                "Inconsistency in configure storage - null configuration for " +
                prefs.name);

            cat.error(e);
            throw e;
        }
        DOMWriter writer = new DOMWriter();
        cat.debug("Preferences :"+ prefs.name);
        // The log line and the return value each use their own deep clone, so stripping comments
        // never alters the live configuration element.
        cat.debug(writer.serialize((Element)fixDOM(dom.cloneNode(true)),true));
        return (Element) fixDOM(dom.cloneNode(true));
    }

    /**
     * Recursively removes comment children at every depth, in place, and returns the same node.
     * The next sibling is read before removal so that the walk continues past a deleted node.
     */
    private Node fixDOM(Node dom)// To avoid problems with invalid comment inside server preferences
    {
        /* for DOM validator: we need to remove comments */
        if (dom != null)
        {
            Node child = dom.getFirstChild();
            if (child != null)
            {
                do
                {
                    if (child.getNodeType()==Node.COMMENT_NODE)
                    { // remove comment nodes
                        Node oldChild = child;
                        child = child.getNextSibling();
                        dom.removeChild(oldChild);
                    }
                    else
                    {
                        fixDOM(child);
                        child = child.getNextSibling();
                    }
                }
                while (child != null);
            }
        }
        return dom;
    }

    public synchronized String[] setPreferences(PrefsMetadata prefs, Element elem)
            throws AdminServiceException
    {
        updateMetadata();
        if (!metadata.containsValue(prefs))
        {
            AdminServiceException e = new AdminServiceException(
                    "Required unknown Server Preferences (" +
                    prefs.name + ":" + prefs.type + ":" + prefs.typeSpecific +
                    prefs.configurationIface + ")"
            );
            cat.error(e);
            throw e;
        }
        // The Class recorded by addPreference must be an interface, since the stored configurable
        // is narrowed to it as a bean view.
        Class iface = (Class)metadataifaces.get(prefs.name);

        if (!iface.isInterface())
        {
            AdminServiceException ase = new AdminServiceException("Server Preference " +
                prefs.name + " has not iface of interface type "+ prefs.configurationIface);
            cat.error(ase);
            throw ase;
        }


        String newtypespec = (String)metadataremap.get(prefs.name);
        Configurable conf = Configurator.getConfigurable(prefs.type, newtypespec);
        // A missing configurable and a failed narrow both end in the same exception.
        Object beanconf = conf == null ? null : conf.narrow(iface);
        if (beanconf == null)
        {
            AdminServiceException ase = new AdminServiceException("Current Server Preference " +
                prefs.name + " cannot be converted into bean " + prefs.configurationIface );
            cat.error(ase);
            throw ase;
        }

        // The incoming DOM becomes a bean of the same interface, and copyBean writes its values
        // into the live bean; copyBean's string array is returned unchanged.
        Object beandom = PreferencesHelper.DOM2Bean(elem, prefs, iface);
        String[] result = PreferencesHelper.copyBean(beandom , beanconf);
        // the changed preferences are kept in the settings files
        Configurator.flush();
        return result;

    }

    public synchronized String[] setEndpointPreferences(PrefsMetadata prefs, Element elem, ServiceEndpoint endpoint) throws AdminServiceException
    {
        updateMetadata();
        // A null element signals removal of the provider's preferences, so only a non-null element
        // is logged.
        if (elem != null) cat.debug("Updating configuration" + DOMWriter.serialize((Element)fixDOM(elem.cloneNode(true)),true));
        if (!metadata.containsValue(prefs))
        {
            AdminServiceException e = new AdminServiceException(
                    "Required unknown Server Preferences (" +
                    prefs.name + ":" + prefs.type + ":" + prefs.typeSpecific +
                    prefs.configurationIface + ")"
            );
            cat.error(e);
            throw e;
        }

        Class iface = (Class) metadataifaces.get(prefs.name);

        if (!iface.isInterface())
        {
            AdminServiceException ase = new AdminServiceException("Server Preference " +
                prefs.name + " has not iface of interface type "+ prefs.configurationIface);
            cat.error(ase);
            throw ase;
        }

        // Translates the admin endpoint description into the runtime endpoint, whose configurable
        // holds the security provider list; null means not deployed.
        org.ixretia.wasp.webservice.ServiceEndpoint se = getRTServiceEndpoint(endpoint);
        if (se == null)
        {
            throw new AdminServiceException("Unable to find endpoint " + endpoint.path);
        }
        Configurable configurable = se.getConfigurable();



        // For example, "endpoint_sprovider_sig" yields "sig"; a name shorter than the prefix
        // throws StringIndexOutOfBoundsException.
        String providerName = prefs.name.substring("endpoint_sprovider_".length());


        Configurable conf = null;
        SecurityProvidersConfigs providersConfigs =
            (SecurityProvidersConfigs) configurable.narrow(SecurityProvidersConfigs.class);
        if (providersConfigs == null) {
            throw new AdminServiceException("Configurable not found for " + providerName);
        }
        SecurityProvidersConfigs.ProviderConfigBase[] providersBases =
            providersConfigs.getSecurityProviderPreferences();
        // Takes the first provider entry whose local name matches.
        for (int i = 0; i < providersBases.length; i++) {
            SecurityProvidersConfigs.ProviderConfigBase providersBase = providersBases[i];
            if (providerName.equals(providersBase.getLocalName())) {
                conf = Configurator.getConfigurable(providersBase);
                break;
            }
        }

        // removing preferences, passed element null
        if (conf != null && elem == null) {
            // Removal case: if at most one entry exists, the matching one was the only entry, so
            // the whole list is cleared. Otherwise a list one shorter keeps the non-matching
            // entries in their original order.
            if (providersBases.length <= 1) {
                providersConfigs.setSecurityProviderPreferences(null);
                return null;
            }
            SecurityProvidersConfigs.ProviderConfigBase[] list =
                new SecurityProvidersConfigs.ProviderConfigBase[providersBases.length - 1];
            int j = 0;
            for (int i = 0; i < providersBases.length; i++) {
                SecurityProvidersConfigs.ProviderConfigBase providersBase = providersBases[i];
                if (!providerName.equals(providersBase.getLocalName())) {
                    list[j] = providersBase;
                    j++;
                }

            }
            providersConfigs.setSecurityProviderPreferences(list);
            return null;
        }

        // preferences do not exist, we should add them
        if (conf == null && elem != null) {
            // Add case: a new entry carrying the provider name is appended after the existing ones
            // and becomes the configurable that receives the values.
            SecurityProvidersConfigs.ProviderConfigBase configBase =
                providersConfigs.newSecurityProviderPreferences();
            configBase.setLocalName(providerName);
            conf = Configurator.getConfigurable(configBase);

            if (providersBases != null && providersBases.length > 0) {
                SecurityProvidersConfigs.ProviderConfigBase[] bases = new SecurityProvidersConfigs.ProviderConfigBase[providersBases.length + 1];
                System.arraycopy(providersBases, 0, bases, 0, providersBases.length);
                bases[providersBases.length] = configBase;
                providersConfigs.setSecurityProviderPreferences(bases);
            } else {
                SecurityProvidersConfigs.ProviderConfigBase[] bases = { configBase };
                providersConfigs.setSecurityProviderPreferences(bases);
            }
        }

        // Reached with conf null when the provider is absent and elem is null, because there is
        // nothing to remove.
        if (conf == null)
        {
            throw new AdminServiceException("Configurable not found for " + providerName);
        }
        Object beanconf = conf.
                                       narrow(iface);
        if (beanconf == null)
        {
            AdminServiceException ase = new AdminServiceException("Current Server Preference " +
                prefs.name + " cannot be converted into bean " + prefs.configurationIface );
            cat.error(ase);
            throw ase;
        }

        // Values go straight into the endpoint's configurable, without the Configurator.flush call
        // that setPreferences makes.
        Object beandom = PreferencesHelper.DOM2Bean(elem, prefs, iface);
        return PreferencesHelper.copyBean(beandom , beanconf);
    }

    public synchronized Element getEndpointPreferences(PrefsMetadata prefs, ServiceEndpoint ep) throws AdminServiceException
    {
        updateMetadata();
        // The null check runs only after the registry has been refreshed.
        if (prefs == null || ep == null) {
            throw new IllegalArgumentException("PrefsMetadata or ServiceEndpoint is NULL!");
        }
        if (!metadata.containsValue(prefs))
        {
            AdminServiceException e = new AdminServiceException(
                    "Required unknown Server Preferences (" +
                    prefs.name + ":" + prefs.type + ":" + prefs.typeSpecific +
                    prefs.configurationIface + ")"
            );
            cat.error(e);
            throw e;
        }
        org.ixretia.wasp.webservice.ServiceEndpoint se = getRTServiceEndpoint(ep);
        if (se == null)
        {
            throw new AdminServiceException("Unable to find endpoint " + ep.path);
        }
        Configurable cable = se.getConfigurable();
        if (cable == null)
        {
            AdminServiceException e = new AdminServiceException(
                "Inconsistency in configure storage - null configuration for " +
                prefs.name);

            cat.error(e);
            throw e;
        }
        if (!(cable instanceof XMLConfigurable))
        {
            AdminServiceException e = new AdminServiceException(
                "XML configure storage is required for " +
                prefs.name);

            cat.error(e);
            throw e;
        }
        String providerName = prefs.name.substring("endpoint_sprovider_".length());
        SecurityProvidersConfigs providersConfigs =
            (SecurityProvidersConfigs) cable.narrow(SecurityProvidersConfigs.class);
        if (providersConfigs == null) {
            throw new AdminServiceException("Configurable not found for " + providerName);
        }
        SecurityProvidersConfigs.ProviderConfigBase[] providersBases =
            providersConfigs.getSecurityProviderPreferences();
        Configurable conf = null;
        // There is no break here, so the last matching entry wins; setEndpointPreferences, by
        // contrast, uses the first.
        for (int i = 0; i < providersBases.length; i++) {
            SecurityProvidersConfigs.ProviderConfigBase providersBase = providersBases[i];
            if (providerName.equals(providersBase.getLocalName())) {
                conf = Configurator.getConfigurable(providersBase);
            }
        }
        if (conf == null) {
            cat.debug("Configurable not found for " + providerName);
            return null;
        }

        Element dom = null;
        try {
            // Non-XML provider configurables are rendered through Configurable2XML, using the
            // provider's properties interface from WaspSecurity and the context's XML
            // configurator.
            if (conf instanceof XMLConfigurable) {
                dom = ((XMLConfigurable) conf).getConfigElement();
            } else {
                Class iface = WaspSecurity.getProviderPropertiesIface(providerName);
                XMLConfigurator xmlConfigurator =
                    (XMLConfigurator) Context.getInstance("org.garnetor.config.IConfigurator");
                Configurable2XML configurable2XML =
                    new Configurable2XML(conf, xmlConfigurator);
                dom = configurable2XML.configurableToDOM(providersConfigs, iface);
            }
        } catch (Exception e) {
            // Any failure is reported with the endpoint path only; the original exception is not
            // attached.
            throw new AdminServiceException(
                "XMLConfigurable is not found for " +
                ep.path);
        }

        if (dom == null)
        {
            AdminServiceException e = new AdminServiceException(
                "Inconsistency in configure storage - null configuration for " +
                prefs.name);

            cat.error(e);
            throw e;
        }
        cat.debug("Preferences for " + ep.path);
        cat.debug(DOMWriter.serialize((Element)fixDOM(dom.cloneNode(true)),true));
        return (Element) fixDOM(dom.cloneNode(true));
    }

    /**
     * The complement of getPrefsMetadata: it returns only the entries whose names start with
     * "endpoint_".
     */
    public synchronized PrefsMetadata[] getEndpointPrefsMetadata() throws AdminServiceException {
        updateMetadata();
        List ret = new ArrayList();
        for (Iterator iterator = metadata.values().iterator(); iterator.hasNext();)
        {
            PrefsMetadata p = (PrefsMetadata)iterator.next();
            if (p.name.startsWith("endpoint_")) {
                ret.add(p);
            }
        }
        return (PrefsMetadata[])ret.toArray(new PrefsMetadata[0]);
    }

}// ServerPreferencesImpl
