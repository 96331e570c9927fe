package com.ixretia.wasp.core;

import com.garnetor.debug.Category;
import com.garnetor.transport.URIPathNormalizer;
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
import java.net.HttpURLConnection;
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

    /**
     * Logging category of the WSDL service.
     */
    final protected static Category cat = Category.getCategory("com.ixretia.wasp.core.WSDLService");

    private WSDLFactory wsdlFactory;

    private Map endpointDefinitionCache = new WeakHashMap();

    private static final String SSJ_WSDL_GET_USE_REDIRECT = "ssj.get.wsdl.use.redirect";

    public WSDLServiceImpl() throws WSDLException {
        wsdlFactory = WSDLFactory.newInstance("com.garnetor.wsdl.factory.WSDLFactoryImpl");
    }

    public void process(Connection connection) {
        URI uri = connection.getURI();
        String path = uri.getPath();

        OutputMessage out = connection.getOutputMessage();

        // store original path
        String serviceURI = uri.toExternalForm();

        try {
            // get SEC from the current context
            String wsdlServicePath = Current.getServiceEndpointContext().getServiceEndpoint().getPath();
            if (wsdlServicePath.length() > 0 && wsdlServicePath.charAt(0) == '*') {
                wsdlServicePath = wsdlServicePath.substring(1);
            }

            //any changes to path and serviceURI should be done always in sync
            String servicePathPrefix = path;
            String serviceURIPrefix = serviceURI;
            // retrieve query parameters
            int questionairePos = serviceURIPrefix.indexOf('?');
            String queryString = "";
            if (questionairePos != -1) {
                if (questionairePos + 1 < serviceURIPrefix.length()) {
                    queryString = serviceURIPrefix.substring(questionairePos + 1);
                }
                serviceURIPrefix = serviceURIPrefix.substring(0, questionairePos);
            }

            // if called directly as /wsdlService then path is /wsdlService
            // strip last wsdlServicePath
            if (path.length() > wsdlServicePath.length() && path.endsWith(wsdlServicePath)) {
                servicePathPrefix = path.substring(0, path.length() - wsdlServicePath.length());
                serviceURIPrefix = serviceURIPrefix.substring(0, serviceURIPrefix.length() - wsdlServicePath.length());
            }

            // find the connector
            ServiceManagerImpl serviceManager = (ServiceManagerImpl) Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
            ServiceConnector connector = serviceManager.getConnector(servicePathPrefix);
            if (connector == null && servicePathPrefix.length() > 0 && servicePathPrefix.lastIndexOf('/') != servicePathPrefix.length() - 1) {
                // try with "/" appended
                connector = serviceManager.getConnector(servicePathPrefix + "/");
                if (connector != null) {
                    serviceURIPrefix = serviceURIPrefix + "/";
                }
            }

            String servicePath = null;
            String pathPrefix = null;
            if (connector == null || (!path.endsWith("/wsdl") && connector.getName().endsWith("*"))) {
                // we did not find connection or there is more general connector

                // service belongs to path /a/b/c
                // request = {base}/{uri}/a or /a/b
                // search the connector for successively shorter path prefixes
                connector = null;
                int pos;
                for (int indexFrom = path.length() - 2; (pos = path.lastIndexOf('/', indexFrom)) != -1; indexFrom = pos - 1) {
                    pathPrefix = path.substring(0, pos);
                    if ("/".equals(pathPrefix) || pathPrefix.length() == 0)
                        break;
                    connector = serviceManager.getConnector(pathPrefix);
                    if (connector != null) {
                        serviceURIPrefix = createServiceURIPrefix(uri, pathPrefix);
                        break;
                    }
                    pathPrefix += '/';
                    connector = serviceManager.getConnector(pathPrefix);
                    if (connector != null) {
                        serviceURIPrefix = createServiceURIPrefix(uri, pathPrefix);
                        break;
                    }
                }

                if (connector != null) {
                    servicePath = path.substring(pos);
                }

            }

            if (connector == null) {
                reportError(out, HttpURLConnection.HTTP_NOT_FOUND, "WSDL file not found: you are probably using bad lookup URL (it was \"" + serviceURI + "\").");
                return;
            }

            //concurrent requests for the same connector wait here
            //and then take the result from the cache
            synchronized (connector) {
                String definition = searchCache(connector, serviceURI);
                if (definition == null) {
                    //cache did not contain endpoint definition

                    boolean specificVersionRequested = false;
                    VersionCollection olderVersions = connector.getOlderVersions();

                    if (servicePath != null && olderVersions.size() > 0) {
                        // only if older versions
                        int startPos = servicePath.charAt(0) == '/' ? 1 : 0; // plus initial '/'

                        // let's find out end of version "name"
                        int endPos = servicePath.indexOf('/', startPos);
                        if (endPos == -1) {
                            endPos = servicePath.length();
                        }

                        //even we have not '/' as first char, version can be in form /v1.1
                        where: if (endPos > startPos) { // is there something?
                            String extractedVersion = servicePath.substring(startPos, endPos); //may be version, lets try !

                            ServiceConnector specifiedConnector = null;
                            // try for newest version (null if unknown version)
                            if (extractedVersion.equals(connector.getServiceEndpoint().getVersion())) {
                                specifiedConnector = connector;
                            } else {
                                // try for older versions (null if unknown version)
                                try {
                                    specifiedConnector = olderVersions.getSpecified(new Version(extractedVersion));
                                } catch (NumberFormatException nfe) {
                                    // not a valid versionnumber
                                }

                            }

                            if (specifiedConnector == null) {
                                //no such version
                                break where; //next processing done according wsdl path parts
                            }

                            //choosen specific version of service
                            specificVersionRequested = true;
                            connector = specifiedConnector;

                            //version discarded from path
                            startPos = endPos;
                            if (servicePath.endsWith(wsdlServicePath)) {
                                //next part belongs to wsdl descriptor
                                endPos = servicePath.length() - wsdlServicePath.length();
                            } else {
                                endPos = servicePath.length();
                            }

                            //remains nothing or one slash
                            if (endPos - startPos <= 1 && !(endPos - startPos == 1 && servicePath.charAt(startPos) != '/')) {
                                //service wsdl itself
                                servicePath = null;
                                pathPrefix = null;
                                break where;
                            }

                            //somethink else to look for
                            servicePath = servicePath.substring(startPos);
                        }
                    }
                    if (pathPrefix == null) {

                        Definition def = null;

                        try {
                            if (specificVersionRequested || olderVersions.size() == 0) {
                                //create WSDL definition for an endpont

                                boolean getSendsWsdlUri = !usedCorrectWsdlUri(connector, path);

                                // if redirect property is on, simply redirect and exit
                                if (getSendsWsdlUri && canUseRedirect(connection)) {
                                    sendWsdlRedirect(connection, serviceURI);
                                    return;
                                }

                                def = serviceManager.getDefinition(connector, serviceURIPrefix, true, "allheaders".equalsIgnoreCase(queryString), getSendsWsdlUri);

                            } else {
                                // support for generating of "stub" version wsdl
                                // importing {version number}/wsdl of every version

                                def = createVersionedWsdl(serviceManager, connector, serviceURIPrefix, olderVersions);
                            }

                        } catch (PublishException e1) {
                            reportErrorWsdlForEndpoint(out, serviceURI, e1);
                            return;
                        } catch (ClassNotFoundException e2) {
                            reportErrorWsdlForEndpoint(out, serviceURI, e2);
                            return;
                        }

                        if (def == null) {
                            String errMsg = "No WSDL found for: " + connector.getName() + " enpoint.";
                            cat.error(errMsg);
                            reportError(out, HttpURLConnection.HTTP_NOT_FOUND, errMsg);
                            return;
                        }

                        definition = WSDLUtil.writeWSDL(def);

                    } else {

                        Definition def = null;
                        Definition serviceBaseWSDL = null;
                        try {
                            serviceBaseWSDL = serviceManager.getDefinition(connector, null, false);
                        } catch (Exception abort) {
                            // exception is OK
                        }

                        //find out location of descriptor and location of wsdl dir within service
                        String documentBaseURI = "resource:";
                        if (serviceBaseWSDL != null) {
                            documentBaseURI = serviceBaseWSDL.getDocumentBaseURI();

                            //the modification below is to enable access to other resources,
                            // <services>/path/filename
                            // for example: this allows access to xsd schemas imported from client
                            //cut off filename from location
                            try {
                                if (documentBaseURI.startsWith("file:")) {
                                    int lastSlash = Math.max(documentBaseURI.lastIndexOf('/'), documentBaseURI.lastIndexOf('\\'));
                                    if (lastSlash != -1) {
                                        documentBaseURI = documentBaseURI.substring(0, lastSlash);
                                    }
                                } else { //maybe some protocol
                                    Endpoint bURI = new Endpoint(documentBaseURI);
                                    String basePath = bURI.getPath();
                                    if (basePath != null) {
                                        int lastSlash = basePath.lastIndexOf('/');
                                        if (lastSlash != -1) {
                                            bURI.setPath(basePath.substring(0, lastSlash));
                                            documentBaseURI = bURI.toExternalForm();
                                        }
                                    }
                                }

                            } catch (MalformedURLException abort) {
                            }
                        }

                        String location;

                        // if this is not opaque location change path for new location
                        String rootPath = connector.getRootPath();
                        if (rootPath != null) {
                            // there is wsdl directory path, strip rootPath and
                            // wspath
                            String wsdlPathPrefix = PackageHelper.WASP_WSDL_FILE_PATH.replace('\\', '/');

                            if (documentBaseURI != null) {
                                if (documentBaseURI.startsWith(rootPath + wsdlPathPrefix)) {
                                    documentBaseURI = documentBaseURI.substring(rootPath.length() + wsdlPathPrefix.length());
                                } else {
                                    documentBaseURI = "";
                                }
                            } else {
                                documentBaseURI = "";
                            }

                            String normalizedPath = URIPathNormalizer.normalize(documentBaseURI + servicePath);

                            if (isLeavingAllowedContext(normalizedPath, out, serviceURI)) {
                                return;
                            }

                            location = connector.getRootPath() + wsdlPathPrefix + normalizedPath;
                        } else {
                            //extend documentBaseURI portion of url with rest of uri
                            String normalizedPath = URIPathNormalizer.normalize(servicePath);

                            if (isLeavingAllowedContext(normalizedPath, out, serviceURI)) {
                                return;
                            }

                            location = documentBaseURI + servicePath;
                        }

                        int length = servicePath.length();
                        if (length < 5 || !servicePath.substring(length - 5).equalsIgnoreCase(".wsdl")) {
                            // here we have nonwsdl request for  {serviceURI}/{somethink_except_wsdl}
                            // try to load it as a plain resource
                            handleRegularFile(location, out, serviceURI);
                            return;
                        } else {
                            // try to parse WSDL into Definition and write it out
                            WSDLRepository wsdlRepository = (WSDLRepository) Context.getInstance("org.garnetor.wasp.wsdl.WSDLRepository");

                            Exception ex = null;
                            try {
                                def = wsdlRepository.getDefinition(location);
                            } catch (javax.wsdl.WSDLException ex1) {
                                // report that is malformed WSDL file and exit
                                // do not try again for regulary file
                                reportError(out, HttpURLConnection.HTTP_INTERNAL_ERROR,
                                        "Malformed WSDL file " + serviceURI + " found, the service was not deployed properly.");
                                return;
                            } catch (org.garnetor.util.RuntimeWrappedException ex2) {
                                ex = ex2;
                            } catch (java.net.MalformedURLException ex3) {
                                ex = ex3;
                            } catch (java.io.IOException ex4) {
                                ex = ex4;
                            }
                            if (ex != null) {
                                // we failed to find wsdl file
                                // report that
                                String errMsg = "WSDL file " + serviceURI + " not found.";
                                reportError(out, HttpURLConnection.HTTP_NOT_FOUND, errMsg);
                                return;
                            }
                        }

                        if (def == null) {
                            // this is regular file download
                            handleRegularFile(location, out, serviceURI);
                            return;
                        }
                        //adjust the WSDL, it contains the SOAPAddress that should be overriden
                        adjustWsdlAddresses(def, connector, serviceURIPrefix);
                        definition = WSDLUtil.writeWSDL(def);
                    }

                    if (definition != null) {
                        //cache the generated/loaded definition
                        cacheDefinition(connector, serviceURI, definition);
                    }
                }

                writeDefinition(out, definition);
            }

        } catch (MalformedURLException me) {
            String errMsg = "Invalid service url: " + serviceURI;
            cat.error(errMsg);
            reportError(out, HttpURLConnection.HTTP_NOT_FOUND, errMsg);

        } catch (IOException io) {
            // we might get this in case client closes connection and flushing
            // buffer to client
            cat.debug(io);
        } catch (WSDLException | SAXException e) {
            String errMsg = "Error in WSDL processing for: " + serviceURI;
            cat.error(errMsg, e);
            reportError(out, HttpURLConnection.HTTP_INTERNAL_ERROR, errMsg);
        } catch (DisabledServiceException e) {
            String errMsg = "Service on path: " + serviceURI + " is disabled, WSDL not returned";
            reportError(out, HttpURLConnection.HTTP_UNAVAILABLE, errMsg);
        }

    }

    private void adjustWsdlAddresses(Definition def, ServiceConnector connector, String serviceURIPrefix) {
        Map services = def.getServices();
        if (services == null) {
            return;
        }

        Iterator servicesIt = services.entrySet().iterator();
        while (servicesIt.hasNext()) {
            Map.Entry entry = (Map.Entry) servicesIt.next();
            Service service = (Service) entry.getValue();
            Map portsMap = service.getPorts();
            Iterator it = portsMap.values().iterator();
            while (it.hasNext()) {
                Port port = (Port) it.next();
                Iterator extElementI = port.getExtensibilityElements().iterator();
                while (extElementI.hasNext()) {
                    ExtensibilityElement extE = (ExtensibilityElement) extElementI.next();
                    if (extE instanceof SOAPAddress) {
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

    private void handleRegularFile(String location, OutputMessage out, String serviceURI) throws IOException {
        try {
            // use internal capabilities to access the resource

            Endpoint endpoint = new Endpoint(location);

            InputMessage in = endpoint.newConnection(TransportMethod.GET).getInputMessage();
            try {
                // we found this is our stuff just echo it
                byte buf[] = new byte[1024];
                int count;
                while ((count = in.read(buf)) != -1) {
                    out.write(buf, 0, count);
                }
                out.flush();
            } finally {
                in.close();
            }
        } catch (RuntimeWrappedException e) {
            reportErrorResourceNotFound(out, serviceURI, e);
        } catch (MalformedURLException ex2) {
            reportErrorResourceNotFound(out, serviceURI, ex2);
        }
    }

    private Definition createVersionedWsdl(ServiceManagerImpl serviceManager, ServiceConnector connector, String serviceURIPrefix, VersionCollection olderVersions) throws DisabledServiceException,
            ClassNotFoundException, PublishException, IOException, WSDLException {
        Definition newestVersionDef;
        Definition def;
        // just one WSDL file, only imports for all versions
        newestVersionDef = serviceManager.getDefinition(connector, null, false);

        def = wsdlFactory.newDefinition();
        String tns = newestVersionDef.getTargetNamespace() + "generated/";
        //must use new QName because setTargetNamespace does not replace one in the qname
        def.setTargetNamespace(tns);
        QName qName = newestVersionDef.getQName();
        if (qName != null) {
            def.setQName(new QName(tns, qName.getLocalPart()));
        }
        def.setDocumentBaseURI(newestVersionDef.getDocumentBaseURI());

        addImport(def, connector, serviceURIPrefix, serviceManager);
        // for older versions we out put imports

        //synchronized so the collection is not modified while iterating
        synchronized (olderVersions) {
            for (Iterator i = olderVersions.iterator(); i.hasNext();) {
                ServiceConnector olderVersion = (ServiceConnector) i.next();
                addImport(def, olderVersion, serviceURIPrefix, serviceManager);
            }
        }
        return def;
    }

    private void writeDefinition(OutputMessage out, String definition) throws IOException {
        out.setContentType("text/xml; charset=utf-8");

        Writer ow = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));

        ow.write(definition);

        ow.flush();
        ow.close();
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
            if (contextPath.length() > 0 && contextPath.charAt(0) != '/') {
                sb.append('/');
            }
            sb.append(contextPath);
        }
        sb.append(pathPrefix);
        return sb.toString();

    }

    private void addImport(Definition toDefinition, ServiceConnector connector, String serviceURIPrefix, ServiceManagerImpl serviceManager) throws DisabledServiceException, ClassNotFoundException,
            PublishException, IOException, WSDLException {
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
        if (serviceURIPrefix.charAt(serviceURIPrefix.length() - 1) != '/') {
            sb.append('/');
        }
        sb.append(version);
        sb.append("/wsdl");
        return sb.toString();
    }

    private boolean isLeavingAllowedContext(String normalizedPath, OutputMessage out, String serviceURI) {
        if (normalizedPath.equals("..") || normalizedPath.startsWith("../") || normalizedPath.startsWith("/../")) {
            reportError(out, HttpURLConnection.HTTP_FORBIDDEN, "Access forbidden: \"..\" not allowed in request \"" + serviceURI + "\".");
            return true;
        } else {
            return false;
        }
    }

    private boolean usedCorrectWsdlUri(ServiceConnector connector, String path) {
        String name = connector.getName();
        return path.endsWith("/wsdl") && path.length() > name.length();
    }

    /**
     * Returns if we can directly redirect to the wsdl path.
     * 
     * @param connection
     * @return true if we can use redirect to get proper wsdl file
     */
    private boolean canUseRedirect(Connection connection) {
        String scheme = connection.getURI().getScheme();
        // if http scheme then redirection can be used
        if (scheme != null && (scheme.startsWith("http"))) {
            // http protocol is used so we can use response redirection to get the wsdl
            // only when enabled by the system property, default is false
            String property = System.getProperty(SSJ_WSDL_GET_USE_REDIRECT, "false");
            return "true".equalsIgnoreCase(property);
        } else {
            // not used http so we have to return WSDL without redirection
            return false;
        }
    }

    /**
     * Sends HTTP redirect to the wsdl address of the service.
     * 
     * @param connection HTTP connection
     * @param serviceUri original service URL
     * @throws IOException
     */
    private void sendWsdlRedirect(Connection connection, String serviceUri) throws IOException {
        OutputMessage output = connection.getOutputMessage();
        output.setStatusCode(HttpURLConnection.HTTP_MOVED_TEMP);
        // squash service address to the point without query
        // http://localhost:8080/my/error/service/path/wsdl?xxx
        // http://localhost:8080/my/error/service/path/
        // Location: http://localhost/my/error/service/path/wsdl
        int cutPos = serviceUri.lastIndexOf('?');
        if (cutPos == -1) {
            cutPos = serviceUri.lastIndexOf('#');
        }
        if (cutPos != -1) {
            serviceUri = serviceUri.substring(0, cutPos);
        }

        if (!serviceUri.endsWith("/")) {
            serviceUri = serviceUri + "/";
        }

        // finally append wsdl
        serviceUri = serviceUri + "wsdl";
        output.setStringHeader("Location", serviceUri);
        output.close();
    }

    /**
     * Searches in a cache of recently generated/parsed wsdl definitions. Called from context synchronized on connector.
     * 
     * @param connector
     * @param serviceURI
     * @return the cached definition or null
     */
    private String searchCache(ServiceConnector connector, String serviceURI) {
        //look into cache for previously generated definition
        String definition = null;
        synchronized (endpointDefinitionCache) {
            EndpointDefinitionCacheItem item = (EndpointDefinitionCacheItem) endpointDefinitionCache.get(connector);

            if (item != null) {
                VersionCollection olderVersions = connector.getOlderVersions();
                if (item.olderVersionsModCount == olderVersions.getModCount()) {
                    //cache still valid
                    definition = (String) item.uriToDefinition.get(cacheKey(serviceURI));
                } else {
                    //clear outdated cache item
                    endpointDefinitionCache.remove(connector);
                }
            }
        }
        return definition;
    }

    /**
     * Stores the generated String representation of definition of endpoint identified by serviceURI. Called from context
     * synchronized on connector.
     * 
     * @param connector
     * @param serviceURI
     * @param definition
     */
    private void cacheDefinition(ServiceConnector connector, String serviceURI, String definition) {
        synchronized (endpointDefinitionCache) {
            EndpointDefinitionCacheItem item = (EndpointDefinitionCacheItem) endpointDefinitionCache.get(connector);
            if (item == null) {
                item = new EndpointDefinitionCacheItem(connector.getOlderVersions().getModCount());
                endpointDefinitionCache.put(connector, item);
            }
            item.uriToDefinition.put(cacheKey(serviceURI), definition);
        }
    }

    private static String cacheKey(String serviceURI) {
        int pos = serviceURI.indexOf('?');
        if (pos == -1) {
            return serviceURI;
        }
        String query = serviceURI.substring(pos + 1);
        return "allheaders".equalsIgnoreCase(query) ? serviceURI.substring(0, pos) + "?allheaders" : serviceURI.substring(0, pos);
    }

    /**
     * Attached weakly to the service connector so it can be dropped together with the connector. Contains
     * map of definitions current and older versions (if any).
     */
    private static class EndpointDefinitionCacheItem {

        /**
         * map(String serverURI, String definition) as generated/parsed
         */
        Map uriToDefinition = new HashMap();

        /**
         * Modification count of the older versions collection when the item was created.
         */
        int olderVersionsModCount;

        public EndpointDefinitionCacheItem(int olderVersionsModCount) {
            this.olderVersionsModCount = olderVersionsModCount;
        }

    }

    /**
     * The referenced resource was not found. Report an error.
     * 
     * @param out
     * @param serviceURI
     * @param exception
     */
    private void reportErrorResourceNotFound(OutputMessage out, String serviceURI, Exception exception) {
        String errMsg = "Resource " + serviceURI + " not found.";
        reportError(out, HttpURLConnection.HTTP_NOT_FOUND, errMsg);
    }

    private void reportErrorWsdlForEndpoint(OutputMessage out, String serviceURI, Exception exception) {
        String errMsg = "Error in WSDL generation for: " + serviceURI + " enpoint";
        cat.error(errMsg, exception);
        reportError(out, HttpURLConnection.HTTP_NOT_FOUND, errMsg + ": " + exception);
    }

    /**
     * Sets the status code and writes the message as the response body.
     * 
     * @param out
     * @param statusCode
     * @param message
     */
    private void reportError(OutputMessage out, int statusCode, String message) {
        out.setStatusCode(statusCode);
        byte bytes[];
        try {
            bytes = message.getBytes("UTF-8");
        } catch (UnsupportedEncodingException shouldnt) {
            cat.warn(shouldnt);
            bytes = message.getBytes();
        }

        try {
            out.write(bytes);
        } catch (IOException dontcare) {
            cat.debug("Exception during setting response code", dontcare);
        }
    }

}
