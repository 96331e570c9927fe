// Stand-in for the web-bean UI framework's (server core) base web bean: children, caption, a bound property of the
// property object, and plain HTML rendering (a <div> of the bean's name holding its caption and children).
package com.ixretia.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.datatype.DataType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebBeanImpl implements WebBean {
    protected Context context;
    protected List childList = new ArrayList();
    protected String name;
    protected String caption;
    protected String hint;
    protected String propertyName;
    protected DataType dataType;
    protected boolean parseAble;
    protected Map<String, String> events = new LinkedHashMap<>();
    private String id;

    public WebBeanImpl(Context context) {
        this.context = context;
        this.id = context.nextId();
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getId() { return id; }

    public Context getContext() { return context; }

    public String getCaption() { return caption; }

    public void setCaption(String caption) { this.caption = caption; }

    public String getHint() { return hint; }

    public void setHint(String hint) { this.hint = hint; }

    public String getPropertyName() { return propertyName; }

    public void setPropertyName(String propertyName) { this.propertyName = propertyName; }

    public DataType getDataType() { return dataType; }

    public void setDataType(DataType dataType) { this.dataType = dataType; }

    public boolean isParseAble() { return parseAble; }

    public void setParseAble(boolean parseAble) { this.parseAble = parseAble; }

    public void addEvent(String event, String script) { events.put(event, script); }

    public List getChildList() { return childList; }

    public void addWebBean(WebBean bean) { childList.add(bean); }

    public WebBean getChildByName(String name) {
        for (Object o : childList) {
            WebBean b = (WebBean) o;
            if (name.equals(b.getName())) return b;
        }
        return null;
    }

    public final void initialize(Context context, Object propertyObject) throws InitializationException {
        initializeBean(context, propertyObject);
    }

    /** Initializes the children with the same property object. */
    protected void initializeBean(Context context, Object propertyObject) throws InitializationException {
        for (Object o : new ArrayList(childList)) ((WebBean) o).initialize(context, propertyObject);
    }

    public void parse(Context context, Object propertyObject) throws WebException {
        for (Object o : childList) ((WebBean) o).parse(context, propertyObject);
    }

    public void render(StringBuilder out) {
        out.append("<div class=\"").append(cssClass()).append("\"");
        if (name != null) out.append(" id=\"").append(esc(name)).append("\"");
        out.append(">");
        if (caption != null) out.append("<div class=\"caption\">").append(esc(text(caption))).append("</div>");
        renderChildren(out);
        out.append("</div>");
    }

    protected void renderChildren(StringBuilder out) {
        for (Object o : childList) ((WebBean) o).render(out);
    }

    protected String cssClass() { return getClass().getSimpleName(); }

    /** The text of a caption or label key in the application's resource bundle. */
    protected String text(String key) { return context.getResourceBundle().getString(key); }

    public static String esc(Object s) {
        if (s == null) return "";
        return s.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A property of the object; a dotted name ("domain.name") goes through nested getters. */
    public static Object getProperty(Object o, String property) throws InitializationException {
        try {
            for (String p : property.split("\\.")) {
                if (o == null) return null;
                o = read(o, p);
            }
            return o;
        } catch (Exception e) {
            throw new InitializationException("Can not read property " + property, e);
        }
    }

    private static Object read(Object o, String p) throws Exception {
        String cap = Character.toUpperCase(p.charAt(0)) + p.substring(1);
        Method m;
        try {
            m = o.getClass().getMethod("get" + cap);
        } catch (NoSuchMethodException e) {
            m = o.getClass().getMethod("is" + cap);
        }
        m.setAccessible(true);
        return m.invoke(o);
    }

    /** Sets a (not nested) property of the object from a value converted to the setter's type. */
    public static void setProperty(Object o, String property, Object value) throws WebException {
        String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method m : o.getClass().getMethods()) {
            if (!m.getName().equals(setter) || m.getParameterCount() != 1) continue;
            try {
                Class t = m.getParameterTypes()[0];
                if (value instanceof String && (t == boolean.class || t == Boolean.class)) value = Boolean.valueOf((String) value);
                m.invoke(o, value);
                return;
            } catch (java.lang.reflect.InvocationTargetException e) {
                Throwable c = e.getTargetException();
                throw c instanceof WebException ? (WebException) c : new WebException(c.getMessage(), c);
            } catch (Exception e) {
                throw new WebException("Can not set property " + property, e);
            }
        }
        throw new WebException("No property " + property + " in " + o.getClass().getName());
    }
}
