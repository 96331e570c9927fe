// Stand-in for the server core's handler behind Configurable.narrow(): getX()/isX() read child element X
// (or attribute X), setX(v) writes it, newX() makes a detached element for a later setX; nested interfaces are
// nested elements and arrays are repeated elements (byte arrays: one element of base64 text). getX(value) with one argument stores, like setX.
package com.garnetor.config.xml;

import java.beans.Introspector;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfiguratorProxyHandler implements InvocationHandler {
    private final XMLConfigurable configurable;
    private final Class iface;

    public ConfiguratorProxyHandler(XMLConfigurable configurable, Class iface) {
        this.configurable = configurable;
        this.iface = iface;
    }

    /** The interface the proxy was narrowed to. */
    public Class getInterfaceClass() {
        return iface;
    }

    public XMLConfigurable getXMLConfigurable() {
        return configurable;
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        String n = m.getName();
        int argc = args == null ? 0 : args.length;
        if (m.getDeclaringClass() == Object.class) {
            if (n.equals("equals")) return proxy == args[0];
            if (n.equals("hashCode")) return System.identityHashCode(proxy);
            return iface.getName() + "[" + configurable + "]";
        }
        if (n.startsWith("is") && argc == 0) return read(property(n, 2), m.getReturnType());
        if (n.startsWith("get") && argc == 0) return read(property(n, 3), m.getReturnType());
        if ((n.startsWith("set") || n.startsWith("get")) && argc == 1) {
            write(property(n, 3), m.getParameterTypes()[0], args[0]);
            return null;
        }
        if (n.startsWith("add") && argc == 1) {
            // addX(item) appends an item to the repeated elements of X
            Class arrayType = Array.newInstance(m.getParameterTypes()[0], 0).getClass();
            Object old = read(property(n, 3), arrayType);
            int len = old == null ? 0 : Array.getLength(old);
            Object a = Array.newInstance(m.getParameterTypes()[0], len + 1);
            if (old != null) System.arraycopy(old, 0, a, 0, len);
            Array.set(a, len, args[0]);
            write(property(n, 3), arrayType, a);
            return null;
        }
        if (n.startsWith("new") && argc == 0) {
            Document d = configurable.getConfigElement().getOwnerDocument();
            Element e = d.createElement(property(n, 3));
            return configurable.getConfigurator().configurableFor(e, true).narrow(m.getReturnType());
        }
        throw new UnsupportedOperationException(iface.getName() + "." + n);
    }

    private static String property(String method, int prefix) {
        return Introspector.decapitalize(method.substring(prefix));
    }

    private Object read(String p, Class t) {
        Element el = configurable.getConfigElement();
        List<Element> found = XMLConfigurator.children(el, p);
        if (t == byte[].class) return found.isEmpty() ? null : java.util.Base64.getMimeDecoder().decode(found.get(0).getTextContent().trim());
        if (t.isArray()) {
            // an empty array of entries, or one that was written empty (marked by an empty attribute), reads back empty
            if (found.isEmpty())
                return t.getComponentType().isInterface() || el.hasAttribute(p) ? Array.newInstance(t.getComponentType(), 0) : null;
            Object a = Array.newInstance(t.getComponentType(), found.size());
            for (int i = 0; i < found.size(); i++) Array.set(a, i, value(found.get(i), t.getComponentType()));
            return a;
        }
        if (!found.isEmpty()) return value(found.get(0), t);
        if (el.hasAttribute(p) && !t.isInterface()) return convert(el.getAttribute(p), t);
        return t.isPrimitive() ? convert(null, t) : null;
    }

    private Object value(Element e, Class t) {
        if (t.isInterface()) return configurable.getConfigurator().configurableFor(e, false).narrow(t);
        return convert(e.getTextContent().trim(), t);
    }

    static Object convert(String s, Class t) {
        if (t == String.class || t == Object.class) return s;
        boolean empty = s == null || s.isEmpty();
        if (t == boolean.class || t == Boolean.class) return empty ? (t.isPrimitive() ? Boolean.FALSE : null) : Boolean.valueOf(s);
        if (t == char.class || t == Character.class) return empty ? (t.isPrimitive() ? Character.valueOf('\0') : null) : s.charAt(0);
        if (empty) s = t.isPrimitive() ? "0" : null;
        if (s == null) return null;
        if (t == int.class || t == Integer.class) return Integer.valueOf(s);
        if (t == long.class || t == Long.class) return Long.valueOf(s);
        if (t == short.class || t == Short.class) return Short.valueOf(s);
        if (t == byte.class || t == Byte.class) return Byte.valueOf(s);
        if (t == double.class || t == Double.class) return Double.valueOf(s);
        if (t == float.class || t == Float.class) return Float.valueOf(s);
        try {
            return t.getConstructor(String.class).newInstance(s);
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot read " + t.getName() + " from setting \"" + s + "\"", e);
        }
    }

    private void write(String p, Class t, Object v) throws Exception {
        Object old = read(p, t);
        configurable.changed(p, old, v);
        Element el = configurable.getConfigElement();
        Document d = el.getOwnerDocument();
        if (!t.isArray() && !t.isInterface() && el.hasAttribute(p) && XMLConfigurator.children(el, p).isEmpty()) {
            if (v == null) el.removeAttribute(p);
            else el.setAttribute(p, String.valueOf(v));
        } else {
            for (Element e : XMLConfigurator.children(el, p)) {
                // the line break before the element goes with it, so the file does not gain a blank line at each save
                if (e.getPreviousSibling() instanceof org.w3c.dom.Text && e.getPreviousSibling().getNodeValue().isBlank()) el.removeChild(e.getPreviousSibling());
                el.removeChild(e);
            }
            if (t.isArray() && v != null && Array.getLength(v) == 0) el.setAttribute(p, "");
            else if (t.isArray()) el.removeAttribute(p);
            if (v != null) {
                boolean repeated = t.isArray() && t != byte[].class;
                int len = repeated ? Array.getLength(v) : 1;
                for (int i = 0; i < len; i++) {
                    Object item = repeated ? Array.get(v, i) : v;
                    if (item == null) continue;
                    Element e;
                    if (Proxy.isProxyClass(item.getClass()) && Proxy.getInvocationHandler(item) instanceof ConfiguratorProxyHandler) {
                        Element src = ((ConfiguratorProxyHandler) Proxy.getInvocationHandler(item)).configurable.getConfigElement();
                        // an element made by newX() and not yet placed is stored itself, so later changes to it are kept
                        e = (Element) d.renameNode(src.getOwnerDocument() == d && src.getParentNode() == null ? src : d.importNode(src, true), null, p);
                    } else {
                        e = d.createElement(p);
                        e.setTextContent(item instanceof byte[] ? java.util.Base64.getEncoder().encodeToString((byte[]) item) : String.valueOf(item));
                    }
                    el.appendChild(e);
                }
            }
        }
        configurable.written(p, old, v);
    }
}
