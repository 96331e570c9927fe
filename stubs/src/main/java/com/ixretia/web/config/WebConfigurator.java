// Stand-in for the web-bean UI framework's (server core) configurator of a web application: its configuration
// interface read (through the core stand-in's configuration proxies) from a settings entry, or from the element
// <type name="name"> of an XML file under the application root; each file of the include directory configures a
// plug-in (its root element, by the name attribute).
package com.ixretia.web.config;

import com.garnetor.config.xml.XMLConfigurator;
import com.ixretia.web.TaskDispatcher;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.garnetor.config.Configurable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebConfigurator {
    private final Object configuration;
    /** The file read, written back by flushConfiguration (null for a settings entry). */
    private File file;
    private Document document;
    /** The plug-in files' root elements by their name attribute. */
    private final Map<String, Element> plugins = new LinkedHashMap<>();

    private WebConfigurator(Object configuration) { this.configuration = configuration; }

    public static WebConfigurator getInstance(Configurable configurable, Class iface) {
        return new WebConfigurator(configurable.narrow(iface));
    }

    public static WebConfigurator getInstance(String rootPath, String fileName, String type, String name, Class iface)
            throws ConfigurationException {
        return getInstance(rootPath, fileName, null, type, name, iface);
    }

    public static WebConfigurator getInstance(String rootPath, String fileName, String includeDir, String type,
                                              String name, Class iface) throws ConfigurationException {
        File file = new File(rootPath, fileName);
        Document document = parse(file);
        Element element = find(document.getDocumentElement(), type, name);
        if (element == null) throw new ConfigurationException("No <" + type + " name=\"" + name + "\"> in " + fileName);
        WebConfigurator configurator = new WebConfigurator(new XMLConfigurator().configurableFor(element, true).narrow(iface));
        configurator.file = file;
        configurator.document = document;
        File dir = includeDir == null ? null : new File(rootPath, includeDir);
        File[] plugins = dir == null ? null : dir.listFiles((d, n) -> n.endsWith(".xml"));
        if (plugins != null) {
            Arrays.sort(plugins);
            for (File plugin : plugins) {
                Element root = parse(plugin).getDocumentElement();
                configurator.plugins.put(root.getAttribute("name"), root);
            }
        }
        return configurator;
    }

    private static Document parse(File file) throws ConfigurationException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        } catch (Exception e) {
            throw new ConfigurationException("Can not read configuration file " + file, e);
        }
    }

    private static Element find(Element e, String type, String name) {
        if (e.getTagName().equals(type) && name.equals(e.getAttribute("name"))) return e;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element found = find((Element) n, type, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    public Object getConfiguration() { return configuration; }

    /** Whether the plug-in of that name is configured. */
    public boolean hasPlugin(String name) { return plugins.containsKey(name); }

    public String[] getPluginNames() { return plugins.keySet().toArray(new String[0]); }

    public Object getPluginConfiguration(String name, Class iface) {
        Element root = plugins.get(name);
        return root == null ? null : new XMLConfigurator().configurableFor(root, true).narrow(iface);
    }

    /** Writes the configuration file back with the changes made through the configuration. */
    public void flushConfiguration() throws ConfigurationException {
        if (file == null) return;
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.transform(new DOMSource(document), new StreamResult(file));
        } catch (Exception e) {
            throw new ConfigurationException("Can not write configuration file " + file, e);
        }
    }

    /** Checks the web-bean settings: every task the dispatcher names must load. */
    public void initializeWebBeanConfigurator() throws ConfigurationException {
        try {
            new TaskDispatcher(this).checkTasks();
        } catch (com.ixretia.web.WebException e) {
            throw new ConfigurationException(e.getMessage(), e);
        }
    }
}
