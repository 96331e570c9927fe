// Stand-in for the web-bean UI framework's (server core) value bean: a captioned value, set directly or read from
// the bound property of the property object, shown through its data type.
package com.ixretia.web.webbean;

import com.ixretia.web.Context;

public class WebBeanValue extends WebBeanImpl {
    protected Object value;

    public WebBeanValue(Context context) { super(context); }

    /** The value as text (null when none). */
    public String getValue() { return value == null ? null : value.toString(); }

    public void setValue(Object value) { this.value = value; }

    protected void initializeBean(Context context, Object propertyObject) throws InitializationException {
        if (propertyName != null && propertyObject != null) value = getProperty(propertyObject, propertyName);
        super.initializeBean(context, propertyObject);
    }

    /** The text of a resource of the page: the bundle entry of the key and suffix ("Introduction._desc", "_TEXT"). */
    public String getResource(String key, String suffix) { return text(key + suffix); }

    /** The value as web text. */
    public String getWebValue() {
        if (dataType != null) return dataType.objectToWeb(value);
        return value == null ? "" : value.toString();
    }

    public void render(StringBuilder out) {
        out.append("<div class=\"").append(cssClass()).append("\"");
        if (name != null) out.append(" id=\"").append(esc(name)).append("\"");
        out.append(">");
        if (getCaptionKey() != null) out.append("<span class=\"caption\">").append(esc(text(getCaptionKey()))).append(": </span>");
        renderValue(out);
        out.append("</div>");
    }

    protected void renderValue(StringBuilder out) {
        out.append("<span class=\"value\">").append(esc(getWebValue())).append("</span>");
    }
}
