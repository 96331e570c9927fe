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

public class WebBeanImpl implements WebBean, Cloneable {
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
    /** The object the bean was initialized with (or given); initializing with null falls back to it. */
    private Object propertyObject;
    private boolean configured;

    public WebBeanImpl(Context context) {
        this.context = context;
        this.id = context.nextId();
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getId() { return id; }

    /** The row of a list the bean stands in while the list renders or parses that row (-1: none). */
    protected int row = -1;

    /** The name a posted value of the bean comes under: its id, and in a list the row's index and the bean's name. */
    public String getInputName() { return row < 0 ? id : id + "." + row + (name == null ? "" : "." + name); }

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

    public void removeWebBean(WebBean bean) { childList.remove(bean); }

    public WebBean getChildByName(String name) {
        for (Object o : childList) {
            WebBean b = (WebBean) o;
            if (name.equals(b.getName())) return b;
        }
        return null;
    }

    /** Set by a parse that changed the value. */
    protected boolean changed;

    public boolean isChanged() {
        if (changed) return true;
        for (Object o : childList) if (((WebBean) o).isChanged()) return true;
        return false;
    }

    public String getResource(String resName, String suffix) {
        return resource(resName + "." + suffix);
    }

    public String getResource(String taskName, String resName, String suffix) {
        return resource(taskName + "." + resName + "." + suffix);
    }

    private String resource(String key) {
        String text = context.getResourceBundle().getString(key);
        return text == null || text.equals(key) ? null : text;
    }

    /** Keeps the bean's state (e.g. a chosen entry) in the session; loadState reads it back. Nothing by default. */
    public void saveState() {
    }

    public void loadState() {
    }

    public Object getPropertyObject() { return propertyObject; }

    public void setPropertyObject(Object propertyObject) { this.propertyObject = propertyObject; }

    /** Builds the bean's children from its settings (the <webBean> entry of its name); done once, before the
     *  first initialization. */
    public void initWebBeanFromConfig() {
    }

    /** The <webBean> entry of the bean's name, or null. */
    public com.ixretia.web.config.WebBeanConfig.WebBean getWebBeanConfig() {
        return com.ixretia.web.config.WebBeanConfigurator.getWebBeanConfig(context.getWebConfigurator(), name);
    }

    public final void initialize(Context context, Object propertyObject) throws InitializationException {
        if (!configured) {
            configured = true;
            initWebBeanFromConfig();
        }
        if (propertyObject == null) propertyObject = this.propertyObject;
        else this.propertyObject = propertyObject;
        context.enterIdScope(id);
        try {
            initializeBean(context, propertyObject);
        } finally {
            context.leaveIdScope();
        }
    }

    /** Initializes the children with the object. */
    protected void initializeChildrens(Context context, Object propertyObject) throws InitializationException {
        for (Object o : new ArrayList(childList)) ((WebBean) o).initialize(context, propertyObject);
    }

    public Object clone() throws CloneNotSupportedException {
        WebBeanImpl clone = (WebBeanImpl) super.clone();
        clone.childList = new ArrayList(childList);
        clone.events = new LinkedHashMap<>(events);
        return clone;
    }

    /** Initializes the children with the same property object. */
    protected void initializeBean(Context context, Object propertyObject) throws InitializationException {
        initializeChildrens(context, propertyObject);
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

    /** The caption key; without one, the bundle entry "<name>_C" where the bundle has it. */
    public String getCaptionKey() {
        if (caption != null || name == null) return caption;
        String key = name + "_C";
        return text(key).equals(key) ? null : key;
    }

    /** The text of a caption or label key in the application's resource bundle. */
    protected String text(String key) { return context.getResourceBundle().getString(key); }

    public static String esc(Object s) {
        if (s == null) return "";
        return s.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A property (getter or public field) of the object; a dotted name ("domain.name") goes through nested ones. */
    public static Object getProperty(Object o, String property) throws InitializationException {
        return new com.ixretia.web.util.ReflectionHelper().readPropertyObject(o, property);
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
        try {
            o.getClass().getField(property).set(o, value);
        } catch (Exception e) {
            throw new WebException("No property " + property + " in " + o.getClass().getName(), e);
        }
    }
}
