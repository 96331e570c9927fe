/*
 * Builds an input stream holding WSDL fetched from a UDDI registry, so the transport layer can
 * read a service description like an HTTP response body. The constructor checks its inputs in
 * order: first the inquiry URL (taken from the URI path, else the configured default), then the
 * keys. It then picks a V2 or V3 lookup helper and rewrites relative import and schema locations
 * against the definition's base URI. Finally it serializes the definition as UTF-8 bytes and sets
 * them as the wrapped stream. Every instance reports HTTP 200.
 */
package com.ixretia.wasp.transport.uddi;

import com.garnetor.debug.Category;
import com.garnetor.util.ElementHelper;
import com.garnetor.wsdl.util.WSDLUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.UnknownExtensibilityElement;

import org.garnetor.transport.InputMessageWrapper;
import org.garnetor.transport.URI;
import org.w3c.dom.Element;

/**
 * This class provides InputMessage for transport 'uddi'. The format of URI is this:
 * <pre>
 * uddi:[//[user@]registry][/inquiry path]?serviceKey=UUID&bindingKey=UUID
 * </pre>
 * <p>
 * For example:
 * <pre>
 * uddi://juddi@localhost:8080/juddi/inquiry?serviceKey=E271AA00-F144-11D7-8BD0-83DF89EC95CE
 * </pre>
 */

public class UDDIInputMessage extends InputMessageWrapper
{
    /**
     * Logger shared by the constructor, for lookup errors, and by printUri, for debug output.
     */
    private static Category ctg = Category.getCategory(UDDIInputMessage.class.getName());

    /**
     * Passes null to the superclass and never calls setWrappedStream, so no WSDL content is
     * attached.
     */
    public UDDIInputMessage()
    {
        super(null);
    }

    public UDDIInputMessage(URI uri, String defaultUDDIInquiryUrl) throws IOException
    {
        super(null);

        printUri(uri);

        // The URI path is used as the inquiry URL. An empty path falls back to the configured
        // default, and if both are missing or empty an IOException is thrown before any key check.
        String inquiryUrl = uri.getPath();

        if (inquiryUrl == null || inquiryUrl.equals("")) {
            inquiryUrl = defaultUDDIInquiryUrl;

            if (inquiryUrl == null || inquiryUrl.equals("")) {
                throw new IOException("UDDI registry must be specified in configuration or in URI.");
            }
        }

        String serviceKey = uri.getParameter("serviceKey");
        String bindingKey = uri.getParameter("bindingKey");

        // An empty key counts as missing, so at least one non-empty key is required.
        if ((serviceKey == null || serviceKey.length() == 0) &&
                (bindingKey == null || bindingKey.length() == 0)) {
            throw new IOException("Service key or binding key must be specified in URI.");
        }

        String wsdl = null;
        try {
            Definition def;

            // A case-insensitive "uddi:" prefix on either key selects the V3 helper, and a key
            // with that prefix wins even if the other key lacks it. For example,
            // "uddi:example.org:svc" goes to V3, while "E271AA00-F144-11D7-8BD0-83DF89EC95CE" goes
            // to V2.
            if ((serviceKey != null && serviceKey.toLowerCase().startsWith("uddi:"))
                    || (bindingKey != null && bindingKey.toLowerCase().startsWith("uddi:"))) {
                def = DefinitionHelperV3.getDefinition(serviceKey, bindingKey, inquiryUrl);
            } else {
                def = DefinitionHelperV2.getDefinition(serviceKey, bindingKey, inquiryUrl);
            }

            if (def != null) {
                normalizeWsdl(def);
                wsdl = WSDLUtil.writeWSDL(def);
            } else {
                // A lookup that finds no definition yields an empty stream rather than an error.
                wsdl = "";
            }
        } catch (WSDLException e) {
            ctg.error(e.getMessage(), e);
            throw new IOException(e.getMessage());
        }

        // Encode as UTF-8, the XML default encoding.
        ByteArrayInputStream is = new ByteArrayInputStream(wsdl.getBytes("UTF-8"));
        setWrappedStream(is);
    }


    /**
     * Processes schema imports and includes. The purpose of this method is to make the imported
     * references absolutely referenced from this WSDL.
     */

    private static void normalizeWsdl(Definition def) throws MalformedURLException
    {
        // A definition built here (a service and port over imported WSDLs) has no base URI and nothing
        // relative to rewrite; a base URI that is not absolute throws MalformedURLException.
        if (def.getDocumentBaseURI() == null) return;
        URL baseURI = new URL(def.getDocumentBaseURI());

        // Fix wsdl-imports locations.
        for (Iterator it = def.getImports().values().iterator(); it.hasNext();) {
            // Each map value is a list of Import objects, so every import is visited.
            List list = (List)it.next();

            for (Iterator iter = list.iterator(); iter.hasNext();) {
                Import imp = (Import)iter.next();

                imp.setLocationURI(normalizeUrl(baseURI, imp.getLocationURI()));
            }
        }

        // Fix schema imports/includes/redefines.
        Types types = def.getTypes();
        if (types != null) {
            for (Iterator it = types.getExtensibilityElements().iterator(); it.hasNext();) {
                Object o = it.next();

                // Only UnknownExtensibilityElement exposes the raw DOM schema element, so other
                // extension types are skipped.
                if (o instanceof UnknownExtensibilityElement) {
                    UnknownExtensibilityElement extensibilityElement = (UnknownExtensibilityElement)o;
                    Element element = extensibilityElement.getElement();

                    // Compares the local name, so a schema element matches under any namespace
                    // prefix.
                    if (element.getLocalName().equals("schema")) {
                        normalizeSubelements(element, "import", baseURI);
                        normalizeSubelements(element, "include", baseURI);
                        normalizeSubelements(element, "redefine", baseURI);
                    }
                }
            }
        }
    }


    private static String normalizeUrl(URL context, String relativeUrl) throws MalformedURLException
    {
        return new URL(context, relativeUrl).toString();
    }


    private static void normalizeSubelements(Element parent, String name, URL baseURI) throws MalformedURLException
    {
        // Only children of the schema element with the given tag are rewritten.
        Element[] list = ElementHelper.getChildrenElementsByTagName(parent, name);

        for (int i = 0; i < list.length; i++) {
            Element el = list[i];

            String location = el.getAttribute("schemaLocation");
            // An element without schemaLocation has nothing to resolve.
            if (location.length() == 0) {
                continue;
            }
            el.setAttribute("schemaLocation", normalizeUrl(baseURI, location));
        }
    }


    /**
     * Logs each URI component and every query parameter at debug level, for diagnosing how a uddi
     * URI was parsed.
     */
    private void printUri(URI uri)
    {
        ctg.debug("URI.path=" + uri.getPath());
        ctg.debug("URI.contextPath=" + uri.getContextPath());
        ctg.debug("URI.location=" + uri.getLocation());
        ctg.debug("URI.query=" + uri.getQuery());
        ctg.debug("URI.fragment=" + uri.getFragment());
        ctg.debug("URI.host=" + uri.getHost());
        ctg.debug("URI.port=" + uri.getPort());

        Set set = uri.getParameterNames();

        if (set != null) {
            for(Iterator iter = set.iterator(); iter.hasNext();) {
                String s = (String)iter.next();
                ctg.debug("  " + s + "=" + uri.getParameter(s));
            }
        }
    }

    public int getStatusCode() throws IOException
    {
        // Failures surface as IOException from the constructor, so a constructed message always
        // reports success.
        return HttpURLConnection.HTTP_OK;
    }
}
