// Stand-in for the server core's XML configuration source: reads the settings files (wasp/conf/*.xml), finds
// top entries <type name="name"> under their root element and writes changed files back on flush().
package com.garnetor.config.xml;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.garnetor.config.Configurable;
import org.garnetor.config.IConfigurator;
import org.garnetor.util.RuntimeWrappedException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLConfigurator implements IConfigurator {
    private final Map<File, Document> files = new LinkedHashMap<>();
    private final Set<Document> dirty = java.util.Collections.newSetFromMap(new WeakHashMap<>());
    private final Map<Element, XMLConfigurable> configurables = new WeakHashMap<>();

    public synchronized void init(Map args) {
        String home = (String) args.get("wasp.location");
        if (home == null) home = ".";
        if (home.startsWith("file:")) home = new File(URI.create(home)).getPath();
        String loc = (String) args.get("wasp.config.location");
        File f = new File(loc == null ? "conf" : loc);
        if (!f.isAbsolute()) f = new File(home, f.getPath());
        files.clear();
        File[] list = f.isDirectory() ? f.listFiles((d, n) -> n.endsWith(".xml")) : new File[] {f};
        Arrays.sort(list);
        for (File file : list) files.put(file, file.exists() ? parse(file) : newDocument("config"));
    }

    private static Document parse(File file) {
        try {
            // a fully built tree: deferred nodes are expanded on first read, which two threads reading at once break
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
            return factory.newDocumentBuilder().parse(file);
        } catch (Exception e) {
            throw new RuntimeWrappedException(e);
        }
    }

    static Document newDocument(String root) {
        try {
            Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            d.appendChild(d.createElement(root));
            return d;
        } catch (Exception e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public synchronized Configurable getConfigurable(String type, String name) {
        for (Document d : files.values())
            for (Element e : children(d.getDocumentElement(), type))
                if (name == null || name.equals(e.getAttribute("name"))) return configurableFor(e, false);
        return null;
    }

    public synchronized Configurable[] getTopEntries(String type) {
        List<Configurable> r = new ArrayList<>();
        for (Document d : files.values())
            for (Element e : children(d.getDocumentElement(), type)) r.add(configurableFor(e, false));
        return r.toArray(new Configurable[0]);
    }

    /** A new top entry {@code <type name="name">} in the first file holding entries of the type (else the first
     *  file), written on flush. */
    public synchronized Configurable newConfigurable(String type, String name) {
        Document target = files.values().iterator().next();
        for (Document d : files.values())
            if (!children(d.getDocumentElement(), type).isEmpty()) { target = d; break; }
        Element e = target.createElement(type);
        e.setAttribute("name", name);
        target.getDocumentElement().appendChild(e);
        markDirty(target);
        return configurableFor(e, false);
    }

    public Configurable newRuntimeConfigurable() {
        return configurableFor(newDocument("runtime").getDocumentElement(), true);
    }

    /** A runtime copy of conf; child elements and attributes it lacks are copied from defaults. */
    public Configurable setDefaults(Configurable conf, Configurable defaults) {
        Document d = newDocument("runtime");
        Element copy = (Element) d.importNode(((XMLConfigurable) conf).getConfigElement(), true);
        Element def = ((XMLConfigurable) defaults).getConfigElement();
        for (Element c : children(def, null))
            if (children(copy, c.getTagName()).isEmpty()) copy.appendChild(d.importNode(c, true));
        for (int i = 0; i < def.getAttributes().getLength(); i++) {
            Node a = def.getAttributes().item(i);
            if (!copy.hasAttribute(a.getNodeName())) copy.setAttribute(a.getNodeName(), a.getNodeValue());
        }
        d.replaceChild(copy, d.getDocumentElement());
        return configurableFor(copy, true);
    }

    /** Property name mappings by interface: a "<iface>.mapping" resource holds name=storedName lines. */
    private final Map<String, java.util.Properties> mappings = new java.util.HashMap<>();

    /** Loads the mapping resource (if the class loader has it) of the interface it names. */
    public synchronized void addMapping(String resource, ClassLoader loader) {
        java.util.Properties p = new java.util.Properties();
        try (java.io.InputStream in = loader == null ? null : loader.getResourceAsStream(resource)) {
            if (in != null) p.load(in);
        } catch (java.io.IOException e) {
            throw new RuntimeWrappedException(e);
        }
        mappings.put(resource.substring(0, resource.length() - ".mapping".length()).replace('/', '.'), p);
    }

    /** The element name a property of the interface is stored under: its mapping, else the name itself. */
    public synchronized String toStored(Class iface, String name) {
        java.util.Properties p = mappings.get(iface.getName().replace('$', '.'));
        return p == null ? name : p.getProperty(name, name);
    }

    public synchronized void flush() {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            for (Map.Entry<File, Document> e : files.entrySet()) {
                if (!dirty.remove(e.getValue())) continue;
                e.getKey().getParentFile().mkdirs();
                t.transform(new DOMSource(e.getValue()), new StreamResult(e.getKey()));
            }
        } catch (Exception e) {
            throw new RuntimeWrappedException(e);
        }
    }

    synchronized void markDirty(Document d) {
        dirty.add(d);
    }

    /** The one configurable of an element, so listeners see changes made through any proxy of it. */
    public synchronized XMLConfigurable configurableFor(Element e, boolean runtime) {
        XMLConfigurable c = configurables.get(e);
        if (c == null) configurables.put(e, c = new XMLConfigurable(e, e.getTagName(), this, runtime, null));
        return c;
    }

    public static Configurable configurableOf(Object o) {
        if (o instanceof Configurable) return (Configurable) o;
        if (o != null && Proxy.isProxyClass(o.getClass())
                && Proxy.getInvocationHandler(o) instanceof ConfiguratorProxyHandler)
            return ((ConfiguratorProxyHandler) Proxy.getInvocationHandler(o)).getXMLConfigurable();
        return null;
    }

    /** Child elements with the tag (all when tag is null). */
    static List<Element> children(Element parent, String tag) {
        List<Element> r = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName())))
                r.add((Element) n);
        return r;
    }
}
