// Stand-in for the server core's deployment descriptor builder: reads a package's WASP-INF/package.xml into the
// org.ixretia.wasp.dd views. Each view is a proxy over an element: a getter reads the attribute or child element of
// its property name (text converted to the getter's type; an interface is the child element, or the entry of the
// descriptor named by the attribute); a map or list of parts are the child elements of the singular name (maps keyed
// by the parts' names). Example: <package name="shop" targetNamespace="urn:shop" version="1.0">
// <serviceInstance name="Shop" implementationClass="shop.ShopImpl"/><serviceEndpoint name="Shop" path="/Shop/"
// serviceInstance="Shop"/></package>.
package com.ixretia.wasp.dd;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.Configuration;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.TypeMapping;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BuilderImpl extends Builder {
    private int resolvingMode;

    public static class BuilderFactoryImpl {
        public Builder createBuilder() {
            return new BuilderImpl();
        }
    }

    public void setResolvingMode(int mode) { resolvingMode = mode; }

    public DeploymentDescriptor read(String location, InputStream in) throws DeploymentException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element root = f.newDocumentBuilder().parse(in).getDocumentElement();
            return (DeploymentDescriptor) view(DeploymentDescriptor.class, root, root, location);
        } catch (Exception e) {
            throw new DeploymentException("Unreadable deployment descriptor " + location + ": " + e, e);
        }
    }

    private static Object view(Class iface, Element element, Element root, String location) {
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class[] {iface}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("toString")) return iface.getSimpleName() + "[" + element.getAttribute("name") + "]";
            if (name.equals("hashCode")) return System.identityHashCode(proxy);
            if (name.equals("equals")) return proxy == args[0];
            if (name.equals("getLocation") && element == root) return location;
            String property = name.startsWith("is") ? name.substring(2) : name.substring(3);
            if (property.length() > 1 && Character.isLowerCase(property.charAt(1)))
                property = Character.toLowerCase(property.charAt(0)) + property.substring(1);
            return value(method, property, element, root, location);
        });
    }

    private static Object value(Method method, String property, Element element, Element root, String location) throws Exception {
        Class type = method.getReturnType();
        if (property.equals("parameters")) {
            Map<String, String> parameters = new LinkedHashMap<>();
            for (Element p : children(element, "parameter")) parameters.put(p.getAttribute("name"), p.getAttribute("value"));
            return parameters;
        }
        if (property.equals("elements")) return children(element, null);
        if (Map.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type)) {
            String singular = property.endsWith("ies") ? property.substring(0, property.length() - 3) + "y"
                : property.endsWith("s") ? property.substring(0, property.length() - 1) : property;
            Class part = partType(singular);
            Map<Object, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            for (Element e : children(element, singular)) {
                Object v = part == null ? qname(text(e), root) : view(part, e, root, location);
                list.add(v);
                map.put(e.hasAttribute("name") ? qname(e.getAttribute("name"), root) : Integer.valueOf(list.size()), v);
            }
            return Map.class.isAssignableFrom(type) ? map : Set.class.isAssignableFrom(type) ? new LinkedHashSet<>(list) : list;
        }
        String text = element.hasAttribute(property) ? element.getAttribute(property) : null;
        Element child = children(element, property).stream().findFirst().orElse(null);
        if (type == DeploymentDescriptor.Version.class) {
            String version = text != null ? text : child != null ? text(child) : null;
            return version == null ? null : (DeploymentDescriptor.Version) () -> version;
        }
        if (type.isInterface()) {
            if (text != null) {
                for (Element e : children(root, property))
                    if (text.equals(e.getAttribute("name"))) return view(type, e, root, location);
                return null;
            }
            return child == null ? null : view(type, child, root, location);
        }
        if (text == null && child != null) text = text(child);
        if (type == boolean.class) return Boolean.valueOf(text);
        if (type == int.class) return text == null ? 0 : Integer.parseInt(text.trim());
        if (text == null) return null;
        if (type == Integer.class) return Integer.valueOf(text.trim());
        if (type == Long.class) return Long.valueOf(text.trim());
        if (type == URL.class) return new URL(text.trim());
        if (type == QName.class) return qname(text.trim(), root);
        return text;
    }

    private static Class partType(String singular) throws ClassNotFoundException {
        if (singular.equals("config")) return Configuration.Config.class;
        if (singular.equals("map")) return TypeMapping.TypeMap.class;
        if (singular.equals("understoodHeader")) return null;
        return Class.forName("org.ixretia.wasp.dd." + Character.toUpperCase(singular.charAt(0)) + singular.substring(1));
    }

    /** "{ns}local" or a local name in the descriptor's target namespace. */
    private static QName qname(String text, Element root) {
        return text.startsWith("{") ? QName.valueOf(text) : new QName(root.getAttribute("targetNamespace"), text);
    }

    private static List<Element> children(Element element, String tag) {
        List<Element> ret = new ArrayList<>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (tag == null || tag.equals(((Element) n).getLocalName() != null ? ((Element) n).getLocalName() : ((Element) n).getTagName())))
                ret.add((Element) n);
        return ret;
    }

    private static String text(Element e) { return e.getTextContent().trim(); }
}
