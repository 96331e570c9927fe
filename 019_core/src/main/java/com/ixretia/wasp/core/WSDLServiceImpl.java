/*
 * Answers WSDL requests for deployed services. process maps the request path to a service
 * connector, first by stripping this service's own path suffix, then by walking back through
 * parent path prefixes when nothing matches or the match is a wildcard. The rest of the path may
 * name an older service version and a file below the service. Files ending in .wsdl are parsed and
 * their SOAP addresses rewritten, and other files are streamed as fetched. Otherwise a definition
 * is produced for the connector, or an importing definition that links all its versions. Produced
 * WSDL text is cached per connector and request URI until the connector's older-version collection
 * changes.
 */
package com.ixretia.wasp.core;

import com.garnetor.debug.Category;
import com.garnetor.transport.URIPathNormalizer;
import com.garnetor.wasp.Constants;
import com.garnetor.wasp.server.DisabledServiceException;
import com.garnetor.wasp.server.ServiceConnector;
import com.garnetor.wsdl.util.WSDLUtil;
import com.ixretia.wasp.ServiceManagerImpl;
import com.ixretia.wasp.admin.PackageHelper;
import com.ixretia.wasp.webservice.Version;
import com.ixretia.wasp.webservice.VersionCollection;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.namespace.QName;

import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.wsdl.WSDLRepository;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.PublishException;
import org.ixretia.wasp.webservice.RawService;
import org.xml.sax.SAXException;

public class WSDLServiceImpl implements RawService {
     protected static Category cat = Category.getCategory("com.ixretia.wasp.core.WSDLService");

    /**
     * Used only to build the importing definition that links all versions of a service.
     */
    private WSDLFactory wsdlFactory;

    /**
     * Keys are connectors, held weakly, so an entry disappears once a connector is no longer
     * referenced elsewhere; values are EndpointDefinitionCacheItem instances, and every access is
     * synchronized on this map.
     */
    private Map endpointDefinitionCache = new WeakHashMap();

    public WSDLServiceImpl() throws WSDLException {
        // Names a specific implementation class; construction fails with WSDLException if that
        // factory cannot be created.
        wsdlFactory = WSDLFactory.newInstance("com.garnetor.wsdl.factory.WSDLFactoryImpl");
    }

    /**
     * Process request by this service.
     *
     * @param connection connection
     */
    public void process(Connection connection)
    {
        URI uri = connection.getURI();

        // path relative to the servlet context root
        String path = uri.getPath();

        OutputMessage out = connection.getOutputMessage();

        // The full request URI keys the cache and fills error messages, so the same service
        // reached through different hosts or ports gets its own cached WSDL with its own
        // addresses.
        String serviceURI = uri.toExternalForm();
        try
        {
            //the whole path exposed by this service   (eg. /wsdl)
            String wsdlServicePath = Current.getServiceEndpointContext().getServiceEndpoint().getPath();

            //a leading asterisk is removed for further processing
            if ( wsdlServicePath.length() > 0 && wsdlServicePath.charAt(0) == '*')
                wsdlServicePath = wsdlServicePath.substring(1);

            String truncatedPath = path;
            String truncatedServiceURI = serviceURI;
            // Example: path "/demo/Hello/wsdl" with service path "/wsdl" gives "/demo/Hello"; the
            // same number of characters is cut from the external form, which relies on it ending
            // with the path. A path equal to the suffix is left whole.
            if (path.length() > wsdlServicePath.length() && path.endsWith(wsdlServicePath) )
            {
                truncatedPath = path.substring(0, path.length() - wsdlServicePath.length());
                truncatedServiceURI = serviceURI.substring(0, serviceURI.length() - wsdlServicePath.length());
            }

            ServiceManagerImpl serviceManager = (ServiceManagerImpl) Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
            ServiceConnector connector = serviceManager.getConnector(truncatedPath);

            // A service registered with a trailing slash is still found when requested without
            // one, and the service URI gains the slash to match.
            if (connector == null && truncatedPath.length() > 0 &&
                truncatedPath.lastIndexOf('/') != truncatedPath.length() - 1)
            {
                connector = serviceManager.getConnector(truncatedPath + "/");
                if (connector != null) truncatedServiceURI = truncatedServiceURI + "/";
            }

            // This simply assigns prefix to truncatedServiceURI if nothing else is found
            // but it might be better to refuse to return WSDL in such case
            String serviceURIPrefix = truncatedServiceURI;
            // Remainder of the path = requested file
            String requestedPath = null;
            String pathPrefix = null;

            // Prefix search runs when nothing matched, or when the match is a wildcard connector
            // (name ending in "*") and the request is not for "/wsdl", so deeper paths under a
            // wildcard resolve to the nearest registered prefix.
            if (
                    (connector == null) ||
                    (!path.endsWith("/wsdl") && connector.getName().endsWith("*"))
            )
            {
                connector = null;
                // Starting two characters from the end skips a trailing slash. Each step tries the
                // prefix without and with a trailing slash and stops at the root. Example:
                // "/demo/Hello/types/a.xsd" first tries "/demo/Hello/types", then "/demo/Hello",
                // and on a hit requestedPath becomes "/types/a.xsd".
                int indexFrom = path.length() - 2;
                int pos;
                while ((pos = path.lastIndexOf('/', indexFrom)) != -1)
                {
                    pathPrefix = path.substring(0, pos);
                    if ("/".equals(pathPrefix) || pathPrefix.length() == 0) {
                        break;
                    }
                    connector = serviceManager.getConnector(pathPrefix);
                    if (connector != null)
                    {
                        // The address prefix is rebuilt from the URI parts so it ends at the
                        // matched service path, not at the requested file.
                        serviceURIPrefix = createServiceURIPrefix(uri, pathPrefix);
                        break;
                    }

                    pathPrefix = pathPrefix + '/';
                    connector = serviceManager.getConnector(pathPrefix);
                    if (connector != null)
                    {
                        serviceURIPrefix = createServiceURIPrefix(uri, pathPrefix);
                        break;
                    }

                    indexFrom = pos - 1;
                }

                if (connector != null)
                {
                    requestedPath = path.substring(pos);
                }
            }

            if (connector == null) {
                out.setStatusCode(404);
                out.write(("WSDL file not found: you are probably using bad lookup" +
                           " URL (it was \"" + serviceURI + "\").").getBytes(Constants.UTF_8));
                return;
            }

            // Requests for the same connector are handled one at a time; the lock stays on this
            // object even if a version's connector replaces the variable below.
            synchronized (connector)
            {

                String definition = null;

                // first try to get it from the cache
                synchronized (endpointDefinitionCache)
                {
                    EndpointDefinitionCacheItem item = (EndpointDefinitionCacheItem) endpointDefinitionCache.get(connector);
                    if (item != null)
                    {
                        VersionCollection olderVersions = connector.getOlderVersions();
                        // A changed mod count means versions were added or removed, which changes
                        // imports and version links, so every cached URI for this connector is
                        // dropped at once.
                        if (item.olderVersionsModCount == olderVersions.getModCount())
                        {
                            definition = (String) item.uriToDefinition.get(serviceURI);
                        }
                        else
                            endpointDefinitionCache.remove(connector);
                    }
                }


                if (definition == null)
                {
                    boolean specificVersionRequest = false;
                    VersionCollection olderVersions = connector.getOlderVersions();
                    // The first segment of the remainder is tried as a version. Example:
                    // "/1.0/wsdl" yields "1.0", which selects this connector if it is the current
                    // version, otherwise the older version with that number.
                    if (requestedPath != null && olderVersions.size() > 0)
                    {
                        int from = 0;
                        if (requestedPath.charAt(0) == '/') from = 1;
                        int to = requestedPath.indexOf('/', from);
                        if (to == -1) to = requestedPath.length();
                        if (to > from)
                        {
                            String requiredVersion = requestedPath.substring(from, to);
                            ServiceConnector requiredConnector = null;

                            if (requiredVersion.equals(connector.getServiceEndpoint().getVersion())) requiredConnector = connector;
                            else
                            {
                                try {
                                    // A segment that does not parse as a Version throws
                                    // NumberFormatException, which leaves no match, and the
                                    // remainder is then handled as a file path.
                                    requiredConnector = (ServiceConnector) olderVersions.getSpecified(new Version(requiredVersion));
                                } catch (NumberFormatException ignore) {}
                            }

                            if (requiredConnector != null)
                            {
                                connector = requiredConnector;
                                specificVersionRequest = true;
                                // After a version matches, what follows it, less a trailing
                                // service suffix, decides between that version's WSDL and a file.
                                from = to;

                                if (requestedPath.endsWith(wsdlServicePath))
                                {
                                    to = requestedPath.length() - wsdlServicePath.length();
                                }
                                else
                                {
                                    to = requestedPath.length();
                                }

                                // Nothing or a single "/" left means the version's own WSDL:
                                // "/1.0/wsdl" with suffix "/wsdl" gives from = to = 4, so both
                                // fields are cleared, while "/1.0/a.xsd" keeps "/a.xsd" as the
                                // file.
                                if ((to - from <= 1) && (to - from != 1 || requestedPath.charAt(from) == '/'))
                                {
                                    requestedPath = null;
                                    pathPrefix = null;
                                }
                                else
                                {
                                    requestedPath = requestedPath.substring(from);
                                }
                            }
                        }
                    }

                    // a file below the service path was requested
                    if (pathPrefix != null)
                    {
                        Definition def = null;
                        Definition serviceBaseWSDL = null;

                        // try to get base WSDL which is used as a switch if
                        // lookup was successfull and if so basePath will be
                        // base of base.
                        try {
                            // The connector's base definition supplies the document base URI that
                            // relative file requests resolve against; if it cannot be loaded, the
                            // base stays "resource:".
                            serviceBaseWSDL = serviceManager.getDefinition(connector, null, false);
                        } catch (Exception ignore) {}

                        String baseURI = "resource:";
                        if (serviceBaseWSDL != null) {
                            baseURI = serviceBaseWSDL.getDocumentBaseURI();

                            try {
                                // The base URI is cut back to its directory, e.g.
                                // "file:/pkg/wsdl/Hello.wsdl" to "file:/pkg/wsdl". file: URIs are
                                // trimmed as strings because they may use either separator; others
                                // are parsed and only their path is trimmed, and a parse failure
                                // keeps the whole URI.
                                if (baseURI.startsWith("file:")) {
                                    // file URIs may use either separator
                                    int lastSlash = Math.max(baseURI.lastIndexOf('/'), baseURI.lastIndexOf('\\'));
                                    if (lastSlash != -1)
                                        baseURI = baseURI.substring(0, lastSlash);
                                }
                                else {
                                    Endpoint bURI = new Endpoint(baseURI);
                                    String basePath = bURI.getPath();

                                    if (basePath != null) {
                                        int lastSlash = basePath.lastIndexOf('/');
                                        if (lastSlash != -1) {
                                            bURI.setPath(basePath.substring(0, lastSlash));
                                            baseURI = bURI.toExternalForm();
                                        }
                                    }
                                }
                            } catch (MalformedURLException abort) {}
                        }

                        String serviceRootPath = connector.getRootPath();
                        String fileUrl;
                        if (serviceRootPath != null)
                        {
                            // The package's WSDL directory is made slash-separated so it can be
                            // compared with URIs.
                            String wsdlPathPrefix = PackageHelper.WASP_WSDL_FILE_PATH.replace('\\', '/');
                            if (baseURI != null)
                            {
                                // When the base lies inside the package's WSDL directory, only the
                                // part below it is kept, so the file is looked up under the root
                                // path; a base elsewhere, or none, counts as that directory
                                // itself.
                                if (baseURI.startsWith(serviceRootPath + wsdlPathPrefix))
                                {
                                    int toStrip = serviceRootPath.length() + wsdlPathPrefix.length();
                                    baseURI = baseURI.substring(toStrip);
                                }
                                else
                                {
                                    baseURI = "";
                                }
                            }
                            else
                            {
                                baseURI = "";
                            }

                            // Normalizing first folds inner ".." steps, so only a path that still
                            // climbs above its starting directory is refused.
                            String normalizedPath = URIPathNormalizer.normalize(baseURI + requestedPath);

                            if (isLeavingAllowedContext(normalizedPath, out, serviceURI)) return;

                            fileUrl = connector.getRootPath() + wsdlPathPrefix + normalizedPath;
                        }
                        else
                        {
                            String normalizedPath = URIPathNormalizer.normalize(requestedPath);

                            if (isLeavingAllowedContext(normalizedPath, out, serviceURI)) return;

                            // Without a root path the file resolves against the base URI, e.g.
                            // "resource:" + "/types/a.xsd".
                            fileUrl = baseURI + normalizedPath;
                        }

                        // Only WSDL files are parsed, so their addresses can be rewritten; a parse
                        // error is reported as 500, and a missing or unreadable file as 404.
                        if (requestedPath.endsWith(".wsdl") || requestedPath.endsWith(".WSDL"))
                        {
                            WSDLRepository wsdlRepository = (WSDLRepository) Context.getInstance(WSDLRepository.class.getName());

                            Exception ex = null;
                            try {
                                def = wsdlRepository.getDefinition(fileUrl);
                            } catch (WSDLException e) {
                                try {
                                    out.setStatusCode(500);
                                    out.write((
                                        "Malformed WSDL file " +
                                        serviceURI + " found, the service was not deployed properly." ).getBytes(Constants.UTF_8));
                                } catch (IOException ignore) {}
                                return;
                            } catch (RuntimeWrappedException e) {
                                ex = e;
                            } catch (MalformedURLException e) {
                                ex = e;
                            } catch (IOException e) {
                                ex = e;
                            }

                            if (ex != null)
                            {
                                try {
                                    out.setStatusCode(404);
                                    out.write(("WSDL file " + serviceURI + " not found.").getBytes(Constants.UTF_8));
                                } catch (IOException ignore) {}
                                return;
                            }
                        }

                        // Any other file is copied unchanged in 1024-byte chunks and is not
                        // cached; an unreachable or malformed resource URL gives 404.
                        if (def == null)
                        {
                            try {

                                Endpoint endpoint = new Endpoint(fileUrl);
                                InputMessage in = endpoint.newConnection(TransportMethod.GET).getInputMessage();
                                try
                                {
                                byte[] buf = new byte[1024];

                                int i;
                                while ((i = in.read(buf)) != -1)
                                {
                                    out.write(buf, 0, i);
                                }

                                out.flush();
                                }
                                finally
                                {
                                    in.close();
                                }
                            } catch (RuntimeWrappedException e) {
                                try {
                                    out.setStatusCode(404);
                                    out.write(("Resource " + serviceURI + " not found.").getBytes(Constants.UTF_8));
                                } catch (IOException ignore) {}
                            } catch (MalformedURLException e) {
                                try {
                                    out.setStatusCode(404);
                                    out.write(("Resource " + serviceURI + " not found.").getBytes(Constants.UTF_8));
                                } catch (IOException ignore) {}
                            }

                            return;
                        }

                        // Every SOAP address of every port is pointed at the endpoint's configured
                        // service URL or, if none is set, at serviceURIPrefix, so clients call the
                        // address they fetched the WSDL from.
                        Map services = def.getServices();

                        if (services != null)
                        {
                            Iterator servicesIt =  services.entrySet().iterator();
                            while (servicesIt.hasNext())
                            {
                                Map.Entry entry = (Map.Entry)servicesIt.next();
                                Service service = (Service) entry.getValue();
                                Map portsMap = service.getPorts();
                                Iterator it = portsMap.values().iterator();
                                while (it.hasNext())
                                {
                                    Port port = (Port) it.next();
                                    Iterator extElementI = port.getExtensibilityElements().iterator();
                                    while (extElementI.hasNext())
                                    {
                                        ExtensibilityElement extE = (ExtensibilityElement) extElementI.next();
                                        if (extE instanceof SOAPAddress)
                                        {
                                            SOAPAddress soapAddress = (SOAPAddress) extE;
                                            String overridingSOAPAddress = connector.getServiceEndpoint().getServiceURL();
                                            if (overridingSOAPAddress != null) {
                                                soapAddress.setLocationURI(overridingSOAPAddress);
                                            } else {
                                                soapAddress.setLocationURI(serviceURIPrefix);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        definition = WSDLUtil.writeWSDL(def);

                    } else {
                        Definition def = null;
                        try
                        {
                            // With no older versions, or when one version was asked for, the
                            // connector's own definition is used.
                            if (specificVersionRequest || olderVersions.size() == 0)
                                def = serviceManager.getDefinition(connector, serviceURIPrefix, true);
                            else
                            {
                                Definition newestVersionDef = serviceManager.getDefinition(connector, null, false);

                                // Otherwise an importing definition is built. Its namespace is the
                                // newest version's plus "generated/", e.g. "urn:hello" becomes
                                // "urn:hellogenerated/", and it imports the current version and
                                // each older one by its version URL.
                                def = wsdlFactory.newDefinition();

                                String tns = newestVersionDef.getTargetNamespace() + "generated/";
                                def.setTargetNamespace(tns);

                                QName qName = newestVersionDef.getQName();
                                if (qName != null)
                                    def.setQName(new QName(tns, qName.getLocalPart()));

                                def.setDocumentBaseURI(newestVersionDef.getDocumentBaseURI());

                                addImport(def, connector, serviceURIPrefix, serviceManager);

                                // Iteration holds the collection's lock so it does not change
                                // while imports are added.
                                synchronized (olderVersions)
                                {
                                    Iterator i = olderVersions.iterator();
                                    while (i.hasNext())
                                    {
                                        addImport(def, (ServiceConnector) i.next(), serviceURIPrefix, serviceManager);
                                    }
                                }
                            }
                        }
                        catch (PublishException e)
                        {
                            // Failures to produce a definition are answered with 404 and the
                            // exception text.
                            cat.error("Error in WSDl generation for: " + serviceURI + " enpoint", e);
                            try
                            {
                                out.setStatusCode(404);
                                out.write(("Error in WSDl generation for: " + serviceURI + " enpoint: " + e).getBytes(Constants.UTF_8));
                            }
                            catch (IOException ex)
                            {
                            }
                            return;
                        }
                        catch (ClassNotFoundException e)
                        {
                            cat.error("Error in WSDl generation for: " + serviceURI + " enpoint", e);
                            try
                            {
                                out.setStatusCode(404);
                                out.write(("Error in WSDl generation for: " + serviceURI + " enpoint: " + e).getBytes(Constants.UTF_8));
                            }
                            catch (IOException ex)
                            {
                            }
                            return;
                        }

                        if (def == null)
                        {
                            cat.error("No WSDL found for: " + connector.getName() + " enpoint.");
                            try
                            {
                                out.setStatusCode(404);
                                out.write(("No WSDL found for: " + connector.getName() + " enpoint.").getBytes(Constants.UTF_8));
                            }
                            catch (IOException ex)
                            {
                            }
                            return;
                        }

                        definition = WSDLUtil.writeWSDL(def);
                    }

                    if (definition != null)
                        synchronized (endpointDefinitionCache)
                        {
                            EndpointDefinitionCacheItem item = (EndpointDefinitionCacheItem) endpointDefinitionCache.get(connector);
                            if (item == null)
                            {
                                // A new item records the mod count at creation; an item already
                                // present keeps its own and only gains this URI.
                                item = new EndpointDefinitionCacheItem(connector.getOlderVersions().getModCount());
                                endpointDefinitionCache.put(connector, item);
                            }

                            item.uriToDefinition.put(serviceURI, definition);
                        }
                }

                out.setContentType("text/xml; charset=utf-8");

                // Closing the writer after the flush also closes the output message.
                Writer ow = new BufferedWriter(new OutputStreamWriter(out, Constants.UTF_8));
                ow.write(definition);
                ow.flush();
                ow.close();
            }
        }
        catch (MalformedURLException e)
        {
            // A URL that fails to parse and is not handled above ends here with 404.
            cat.error("Invalid service url: " + serviceURI);
            try
            {
                out.setStatusCode(404);
                out.write(("Invalid service url: " + serviceURI).getBytes(Constants.UTF_8));
            }
            catch (IOException e1)
            {
            }
        }
        catch (IOException e)
        {
            cat.error("Error in WSDl generation for: " + serviceURI + " enpoint", e);
            out.setStatusCode(500);
        }
        catch (WSDLException e)
        {
            cat.error("Error in WSDl generation for: " + serviceURI + " enpoint", e);
            out.setStatusCode(500);
        }
        catch (SAXException e)
        {
            cat.error("Error in WSDl generation for: " + serviceURI + " enpoint", e);
            out.setStatusCode(500);
        }
        catch (DisabledServiceException e)
        {
            // A disabled service is answered with 503 and no WSDL.
            out.setStatusCode(503);
            try
            {
                out.write(("Service on path: " + serviceURI + " is disabled, WSDL not returned").getBytes(Constants.UTF_8));
            }
            catch (UnsupportedEncodingException e1)
            {
            }
            catch (IOException e1)
            {
            }
        }
    }

    private String createServiceURIPrefix(URI requestUri, String pathPrefix) {
        StringBuffer sb = new StringBuffer(64 + pathPrefix.length());
        sb.append(requestUri.getScheme());
        sb.append("://");
        sb.append(requestUri.getHost());
        sb.append(":");
        sb.append(requestUri.getPort());
        String contextPath = requestUri.getContextPath();
        if (contextPath != null) {
            if ((contextPath.length() > 0) && (contextPath.charAt(0) != '/')) sb.append('/');
            sb.append(contextPath);
        }
        sb.append(pathPrefix);
        return sb.toString();
    }


    /**
     * The namespace comes from the connector's own definition and the location from its version,
     * so the versioned URL is later served by the version branch of process.
     */
    private void addImport(Definition toDefinition, ServiceConnector connector, String serviceURIPrefix, ServiceManagerImpl serviceManager) throws DisabledServiceException, ClassNotFoundException, PublishException, IOException, WSDLException {
        Definition importedDef = serviceManager.getDefinition(connector, null, false);

        String locationURI = locationOfWSDLVersion(serviceURIPrefix, connector.getServiceEndpoint().getVersion());

        Import imp = toDefinition.createImport();
        imp.setNamespaceURI(importedDef.getTargetNamespace());
        imp.setLocationURI(locationURI);
        toDefinition.addImport(imp);
    }

    private static String locationOfWSDLVersion(String serviceURIPrefix, String version) {
        StringBuffer sb = new StringBuffer(serviceURIPrefix.length() + 15);
        sb.append(serviceURIPrefix);
        if (serviceURIPrefix.charAt(serviceURIPrefix.length() - 1) != '/') sb.append('/');
        sb.append(version);
        sb.append("/wsdl");
        return sb.toString();
    }

    /**
     * Returns true after writing a 403 response when a normalized path climbs above its base, e.g.
     * "../secret.wsdl"; callers must stop when it returns true.
     */
    private static boolean isLeavingAllowedContext(String normalizedPath, OutputMessage out, String serviceURI)
            throws IOException
    {
        if (normalizedPath.equals("..") || normalizedPath.startsWith("../") || normalizedPath.startsWith("/../"))
        {
            out.setStatusCode(403);
            out.write(("Access forbidden: \"..\" not allowed in request \"" + serviceURI + "\".").getBytes(Constants.UTF_8));
            return true;
        }
        return false;
    }

    /**
     * One cache entry per connector: uriToDefinition maps each request URI to its serialized WSDL,
     * and olderVersionsModCount records the version collection's mod count when the entry was
     * made.
     */
    static class EndpointDefinitionCacheItem
    {
        Map uriToDefinition = new HashMap();
        int olderVersionsModCount;

        public EndpointDefinitionCacheItem(int olderVersionsModCount)
        {
            this.olderVersionsModCount = olderVersionsModCount;
        }
    }

}
