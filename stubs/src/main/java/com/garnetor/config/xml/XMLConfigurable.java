// Stand-in for the server core's XML configuration entry: one element of a settings file.
package com.garnetor.config.xml;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.lang.reflect.Proxy;

import org.garnetor.config.Configurable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLConfigurable implements Configurable {
    private final Element element;
    private final String path;
    private final XMLConfigurator configurator;
    private final boolean runtime;
    private final String name;
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private final VetoableChangeSupport vetoes = new VetoableChangeSupport(this);
    private final java.util.Map<Class, Object> proxies = new java.util.HashMap<>();

    /**
     * @param element the settings element
     * @param path    where the element stands (for messages)
     * @param runtime true when the element lives in memory only
     * @param name    the entry name when the element has no name attribute
     */
    public XMLConfigurable(Element element, String path, XMLConfigurator configurator, boolean runtime, String name) {
        this.element = element;
        this.path = path;
        this.configurator = configurator;
        this.runtime = runtime;
        this.name = name;
    }

    public Element getConfigElement() {
        return element;
    }

    /** The proxy of the interface over the element; the same one for each call with the interface. */
    public synchronized Object narrow(Class iface) {
        Object proxy = proxies.get(iface);
        if (proxy == null)
            proxies.put(iface, proxy = Proxy.newProxyInstance(iface.getClassLoader(), new Class[] {iface}, new ConfiguratorProxyHandler(this, iface)));
        return proxy;
    }

    public String getName() {
        return element.hasAttribute("name") ? element.getAttribute("name") : name;
    }

    public Configurable getParent() {
        Node p = element.getParentNode();
        return p instanceof Element ? configurator.configurableFor((Element) p, runtime) : null;
    }

    XMLConfigurator getConfigurator() {
        return configurator;
    }

    void changed(String property, Object oldValue, Object newValue) throws PropertyVetoException {
        vetoes.fireVetoableChange(new PropertyChangeEvent(this, property, oldValue, newValue));
    }

    void written(String property, Object oldValue, Object newValue) {
        // an element made by newX() and placed since is part of its file: its changes are written too
        if (configurator != null && (!runtime || element.getOwnerDocument().getDocumentElement().isSameNode(root(element))))
            configurator.markDirty(element.getOwnerDocument());
        changes.firePropertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
    }

    private static org.w3c.dom.Node root(org.w3c.dom.Node n) {
        while (n.getParentNode() instanceof Element) n = n.getParentNode();
        return n;
    }

    public void addPropertyChangeListener(PropertyChangeListener l) { changes.addPropertyChangeListener(l); }

    public void removePropertyChangeListener(PropertyChangeListener l) { changes.removePropertyChangeListener(l); }

    public void addVetoableChangeListener(VetoableChangeListener l) { vetoes.addVetoableChangeListener(l); }

    public void removeVetoableChangeListener(VetoableChangeListener l) { vetoes.removeVetoableChangeListener(l); }

    public String toString() {
        return path + (getName() == null ? "" : ":" + getName());
    }
}
