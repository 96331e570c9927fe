// Stand-in for the UDDI registry server that the client's stubs ask (the UDDI protocol over the network is not
// rebuilt): the registry's content is the file <server home>/uddi/registry.xml, holding businessEntity,
// businessService (with its bindingTemplates) and tModel elements as UDDI writes them, and the publishers
// (<publisher name password>) who may log in. It serves every inquiry, publication and security URL. What is
// published is written back to the file; entities a publisher saves carry his name (authorizedName).
package org.ixretia.uddi.client.base;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ixretia.uddi.client.UDDIException;
import org.ixretia.wasp.Wasp;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RegistryDocument {
    /** The registry's auth tokens (authInfo to publisher name), kept while the process runs. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private final File file;
    private final String url;
    private final Document document;

    /** Reads the registry; a registry that can't be read is a SOAPException, as an unreachable server. */
    public RegistryDocument(String url) throws SOAPException {
        this.url = url;
        file = new File(new File(URI.create(Wasp.getWaspLocation())), "uddi/registry.xml");
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            document = f.newDocumentBuilder().parse(file);
        } catch (Exception e) {
            throw new SOAPException("UDDI registry " + url + " can't be reached: " + e.getMessage(), e);
        }
    }

    /** The element of the name whose key attribute equals the key (UDDI keys ignore case), or null. */
    public Element find(String name, String keyAttribute, String key) {
        for (Element e : all(name))
            if (e.getAttribute(keyAttribute).equalsIgnoreCase(key)) return e;
        return null;
    }

    private List<Element> all(String name) {
        List<Element> result = new ArrayList<>();
        NodeList list = document.getElementsByTagNameNS("*", name);
        for (int i = 0; i < list.getLength(); i++) result.add((Element) list.item(i));
        return result;
    }

    /** get_authToken: a new token for a publisher of the file whose password matches. */
    public String authenticate(String user, String password) throws UDDIException {
        for (Element p : all("publisher"))
            if (p.getAttribute("name").equals(user) && p.getAttribute("password").equals(password)) {
                String token = "authToken:" + UUID.randomUUID();
                // Tokens stay in TOKENS until the process ends and are never dropped or timed out
                // in this stub, whereas a UDDI registry may expire an authToken. So publisher
                // rejects only a token this process did not hand out.
                TOKENS.put(token, user);
                return token;
            }
        throw new UDDIException("E_unknownUser (10150): the user name and password are not known to the registry " + url, 10150);
    }

    /** The publisher of a token given by authenticate. */
    public String publisher(String authInfo) throws UDDIException {
        String user = authInfo == null ? null : TOKENS.get(authInfo);
        if (user == null) throw new UDDIException("E_authTokenExpired (10110): the authentication token is not valid", 10110);
        return user;
    }

    /** get_registeredInfo: the businessEntity elements of the UDDI version's keys that the publisher owns. */
    public List<Element> businessesOf(String user, boolean v3) {
        List<Element> result = new ArrayList<>();
        for (Element e : all("businessEntity"))
            if (user.equals(e.getAttribute("authorizedName")) && ofVersion(e.getAttribute("businessKey"), v3)) result.add(e);
        return result;
    }

    /** Whether a key is one of the UDDI version (v3 keys are uddi: URIs, v2 keys UUIDs): the registry file holds both. */
    private static boolean ofVersion(String key, boolean v3) {
        return key.startsWith("uddi:") == v3;
    }

    /** save_business: stores a new business (a new key when it has none) or replaces an owned one; the stored element. */
    public Element saveBusiness(UDDIObject business, String user, boolean v3) throws UDDIException {
        Element e = (Element) document.importNode(business.element, true);
        String key = e.getAttribute("businessKey");
        e.setAttribute("authorizedName", user);
        // Only the business's own key is assigned or checked in this stub. The keys of nested
        // businessService and bindingTemplate elements are stored as given, whereas a UDDI
        // registry assigns keys to nested entities that are saved without one.
        if (key.isEmpty()) {
            e.setAttribute("businessKey", newKey(v3));
            document.getDocumentElement().appendChild(e);
        } else {
            Element old = owned(find("businessEntity", "businessKey", key), "businessEntity", key, user);
            old.getParentNode().replaceChild(e, old);
        }
        save();
        return e;
    }

    private Element owned(Element e, String name, String key, String user) throws UDDIException {
        if (e == null) throw new UDDIException("E_invalidKeyPassed (10210): no " + name + " has the key " + key, 10210);
        if (!user.equals(e.getAttribute("authorizedName")))
            throw new UDDIException("E_userMismatch (10140): " + user + " does not own the " + name + " " + key, 10140);
        return e;
    }

    private String newKey(boolean v3) {
        return (v3 ? "uddi:" + URI.create(url).getHost() + ":" : "") + UUID.randomUUID();
    }

    private String[] categories(boolean v3) { // WSDL type, XML local name, XML namespace, port type reference
        return v3 ? new String[] {"uddi:uddi.org:wsdl:types", "uddi:uddi.org:xml:localName", "uddi:uddi.org:xml:namespace", "uddi:uddi.org:wsdl:porttypereference"}
                  : new String[] {"uuid:6e090afa-33e5-36eb-81b7-1ca18373f457", "uuid:2ec65201-9109-3919-9bec-c9dbefcaccf6", "uuid:d01987d1-ab2e-3013-9be2-2a66eb99d824", "uuid:082b0851-25d8-303c-b332-f24a6d53e38e"};
    }

    /**
     * publish_wsdl: maps the WSDL's port types and bindings to tModels (overview URL the WSDL) and its services to
     * businessServices of the business, a bindingTemplate per port; returns the wsdlMapping: services (with their
     * businessService and ports with their bindingTemplate), bindings and portTypes (with their tModel) and the keys.
     */
    public Element publishWsdl(String wsdlUrl, String businessKey, String user, boolean v3) throws UDDIException {
        Element business = owned(find("businessEntity", "businessKey", businessKey), "businessEntity", businessKey, user);
        Definition definition = readWsdl(wsdlUrl);
        String[] c = categories(v3);
        Element mapping = document.createElementNS(null, "wsdlMapping");
        mapping.setAttribute("businessKey", businessKey);
        for (Iterator<?> i = definition.getAllPortTypes().values().iterator(); i.hasNext(); ) {
            PortType portType = (PortType) i.next();
            Element tModel = tModel(portType.getQName().getLocalPart(), wsdlUrl, user, v3, c[0], "portType", c[2], portType.getQName().getNamespaceURI());
            entry(mapping, "portTypes", "portType", portType.getQName(), "tModelKey", tModel);
        }
        for (Iterator<?> i = definition.getAllBindings().values().iterator(); i.hasNext(); ) {
            Binding binding = (Binding) i.next();
            Element tModel = tModel(binding.getQName().getLocalPart(), wsdlUrl, user, v3, c[0], "binding", c[2], binding.getQName().getNamespaceURI());
            Element portType = find(mapping, "portType", binding.getPortType().getQName());
            if (portType != null) keyedReference(tModel, c[3], "portType reference", portType.getAttribute("tModelKey"));
            entry(mapping, "bindings", "binding", binding.getQName(), "tModelKey", tModel);
        }
        for (Iterator<?> i = definition.getAllServices().values().iterator(); i.hasNext(); ) {
            Service service = (Service) i.next();
            Element businessService = document.createElementNS(null, "businessService");
            String serviceKey = newKey(v3);
            businessService.setAttribute("serviceKey", serviceKey);
            businessService.setAttribute("businessKey", businessKey);
            append(businessService, "name", service.getQName().getLocalPart());
            Element templates = append(businessService, "bindingTemplates", null);
            Element categoryBag = append(businessService, "categoryBag", null);
            keyedReference(categoryBag, c[0], "WSDL type", "service");
            keyedReference(categoryBag, c[1], "service local name", service.getQName().getLocalPart());
            keyedReference(categoryBag, c[2], "service namespace", service.getQName().getNamespaceURI());
            Element serviceEntry = entry(mapping, "services", "service", service.getQName(), "serviceKey", businessService);
            for (Iterator<?> p = service.getPorts().values().iterator(); p.hasNext(); ) {
                Port port = (Port) p.next();
                Element template = append(templates, "bindingTemplate", null);
                template.setAttribute("bindingKey", newKey(v3));
                template.setAttribute("serviceKey", serviceKey);
                for (Object x : port.getExtensibilityElements())
                    if (x instanceof SOAPAddress) append(template, "accessPoint", ((SOAPAddress) x).getLocationURI()).setAttribute(v3 ? "useType" : "URLType", v3 ? "endPoint" : "http");
                Element binding = find(mapping, "binding", port.getBinding().getQName());
                Element info = append(append(template, "tModelInstanceDetails", null), "tModelInstanceInfo", null);
                if (binding != null) info.setAttribute("tModelKey", binding.getAttribute("tModelKey"));
                append(append(info, "instanceDetails", null), "instanceParms", port.getName());
                Element portEntry = append(append(serviceEntry, "ports", null), "port", null);
                portEntry.setAttribute("name", port.getName());
                portEntry.setAttribute("bindingKey", template.getAttribute("bindingKey"));
            }
            Element services = child(business, "businessServices");
            (services != null ? services : append(business, "businessServices", null)).appendChild(businessService);
            for (Element portEntry : children(child(serviceEntry, "ports"), "port"))
                portEntry.appendChild(find(templates, "bindingKey", portEntry.getAttribute("bindingKey")).cloneNode(true));
            serviceEntry.replaceChild(businessService.cloneNode(true), child(serviceEntry, "businessService"));
        }
        save();
        return mapping;
    }

    /** unpublish_wsdl: removes the publisher's tModels (of the version's keys) of the WSDL and the services bound to them; returns what went. */
    public Element unpublishWsdl(String wsdlUrl, String user, boolean v3) throws UDDIException {
        Element mapping = document.createElementNS(null, "wsdlMapping");
        List<String> keys = new ArrayList<>();
        for (Element tModel : all("tModel"))
            if (wsdlUrl.equals(overviewUrl(tModel)) && user.equals(tModel.getAttribute("authorizedName")) && ofVersion(tModel.getAttribute("tModelKey"), v3)) {
                keys.add(tModel.getAttribute("tModelKey"));
                tModel.getParentNode().removeChild(tModel);
                String type = wsdlType(tModel);
                if (type != null) entry(mapping, type + "s", type, new javax.xml.namespace.QName(null, text(tModel, "name")), "tModelKey", tModel);
            }
        if (keys.isEmpty()) throw new UDDIException("E_invalidKeyPassed (10210): " + user + " has published nothing of " + wsdlUrl, 10210);
        for (Element service : servicesOf(keys)) {
            Element business = (Element) service.getParentNode().getParentNode();
            mapping.setAttribute("businessKey", business.getAttribute("businessKey"));
            service.getParentNode().removeChild(service);
            entry(mapping, "services", "service", new javax.xml.namespace.QName(null, text(service, "name")), "serviceKey", service);
        }
        save();
        return mapping;
    }

    /** get_wsdlServiceInfo: the services (of the version's keys) bound to tModels of the WSDL, each with its ports (name, binding key). */
    public Element wsdlServiceInfos(String wsdlUrl, boolean v3) {
        Element infos = document.createElementNS(null, "wsdlServiceInfos");
        List<String> keys = new ArrayList<>();
        for (Element tModel : all("tModel")) if (wsdlUrl.equals(overviewUrl(tModel))) keys.add(tModel.getAttribute("tModelKey"));
        for (Element service : servicesOf(keys)) {
            if (!ofVersion(service.getAttribute("serviceKey"), v3)) continue;
            Element info = append(infos, "wsdlServiceInfo", null);
            info.setAttribute("serviceKey", service.getAttribute("serviceKey"));
            info.setAttribute("name", text(service, "name"));
            for (Element reference : children(child(service, "categoryBag"), "keyedReference")) {
                if (reference.getAttribute("keyName").equals("service local name")) info.setAttribute("name", reference.getAttribute("keyValue"));
                if (reference.getAttribute("keyName").equals("service namespace")) info.setAttribute("namespace", reference.getAttribute("keyValue"));
            }
            for (Element template : children(child(service, "bindingTemplates"), "bindingTemplate")) {
                Element port = append(info, "portInfo", null);
                port.setAttribute("bindingKey", template.getAttribute("bindingKey"));
                NodeList parms = template.getElementsByTagNameNS("*", "instanceParms");
                if (parms.getLength() > 0) port.setAttribute("name", parms.item(0).getTextContent().trim());
            }
        }
        return infos;
    }

    private List<Element> servicesOf(List<String> tModelKeys) {
        List<Element> result = new ArrayList<>();
        for (Element service : all("businessService"))
            for (Element info : elements(service.getElementsByTagNameNS("*", "tModelInstanceInfo")))
                if (tModelKeys.contains(info.getAttribute("tModelKey")) && !result.contains(service)) result.add(service);
        return result;
    }

    private static List<Element> elements(NodeList list) {
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) result.add((Element) list.item(i));
        return result;
    }

    private Definition readWsdl(String wsdlUrl) throws UDDIException {
        try {
            WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
            reader.setFeature("javax.wsdl.verbose", false);
            return reader.readWSDL(wsdlUrl);
        } catch (Exception e) {
            throw new UDDIException("E_fatalError (10500): the WSDL " + wsdlUrl + " can't be read: " + e.getMessage(), 10500);
        }
    }

    private Element tModel(String name, String wsdlUrl, String user, boolean v3, String typeKey, String type, String namespaceKey, String namespace) {
        Element tModel = document.createElementNS(null, "tModel");
        tModel.setAttribute("tModelKey", (v3 ? "" : "uuid:") + newKey(v3));
        tModel.setAttribute("authorizedName", user);
        append(tModel, "name", name);
        Element overviewUrl = append(append(tModel, "overviewDoc", null), "overviewURL", wsdlUrl);
        if (v3) overviewUrl.setAttribute("useType", "wsdlInterface");
        Element categoryBag = append(tModel, "categoryBag", null);
        keyedReference(categoryBag, typeKey, "WSDL type", type);
        keyedReference(categoryBag, namespaceKey, type + " namespace", namespace);
        document.getDocumentElement().appendChild(tModel);
        return tModel;
    }

    private static String overviewUrl(Element tModel) {
        NodeList list = tModel.getElementsByTagNameNS("*", "overviewURL");
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    private static String wsdlType(Element tModel) {
        for (Element reference : children(child(tModel, "categoryBag"), "keyedReference"))
            if (reference.getAttribute("keyName").equals("WSDL type")) return reference.getAttribute("keyValue");
        return null;
    }

    /** Adds <list><name name namespace keyAttribute=key>copy of entity</name></list> to the mapping. */
    private static Element entry(Element mapping, String list, String name, javax.xml.namespace.QName qname, String keyAttribute, Element entity) {
        Element parent = child(mapping, list);
        Element e = append(parent != null ? parent : append(mapping, list, null), name, null);
        e.setAttribute("name", qname.getLocalPart());
        if (qname.getNamespaceURI() != null && !qname.getNamespaceURI().isEmpty()) e.setAttribute("namespace", qname.getNamespaceURI());
        e.setAttribute(keyAttribute, entity.getAttribute(keyAttribute));
        e.appendChild(entity.cloneNode(true));
        return e;
    }

    private static Element find(Element parent, String name, javax.xml.namespace.QName qname) {
        for (Element list : children(parent, name + "s"))
            for (Element e : children(list, name))
                if (e.getAttribute("name").equals(qname.getLocalPart()) && e.getAttribute("namespace").equals(qname.getNamespaceURI())) return e;
        return null;
    }

    private static Element find(Element parent, String keyAttribute, String key) {
        for (Element e : children(parent, null)) if (e.getAttribute(keyAttribute).equals(key)) return e;
        return null;
    }

    private static void keyedReference(Element parent, String tModelKey, String keyName, String keyValue) {
        Element bag = parent.getLocalName().equals("categoryBag") ? parent : child(parent, "categoryBag");
        Element e = append(bag, "keyedReference", null);
        e.setAttribute("tModelKey", tModelKey);
        e.setAttribute("keyName", keyName);
        e.setAttribute("keyValue", keyValue);
    }

    private static Element append(Element parent, String name, String text) {
        Element e = parent.getOwnerDocument().createElementNS(null, name);
        if (text != null) e.setTextContent(text);
        parent.appendChild(e);
        return e;
    }

    private static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        if (parent == null) return result;
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) result.add((Element) n);
        return result;
    }

    /** Writes the registry back to its file. */
    public void save() throws UDDIException {
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(file));
        } catch (Exception e) {
            throw new UDDIException("E_fatalError (10500): the registry can't be written: " + e.getMessage(), 10500);
        }
    }
}
