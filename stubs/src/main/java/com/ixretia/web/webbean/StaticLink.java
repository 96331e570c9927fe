// Stand-in for the web-bean UI framework's (server core) link: to a fixed URL, or to its value (set, or the bound
// property of the object, shown through the data type); the link text is the caption, the label property of the
// object, or the URL.
package com.ixretia.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.datatype.DataType;

public class StaticLink extends WebBeanValue {
    private String targetUrl;
    private String targetFrame;
    private String propertyLabel;
    private DataType propertyLabelDataType;
    private Object propertyObject;

    public StaticLink(Context context) { super(context); }

    public String getTargetUrl() { return targetUrl; }

    public void setTargetUrl(String targetUrl) { this.targetUrl = targetUrl; }

    public void setTargetFrame(String targetFrame) { this.targetFrame = targetFrame; }

    public void setPropertyLabel(String propertyLabel) { this.propertyLabel = propertyLabel; }

    public void setPropertyLabelDataType(DataType dataType) { propertyLabelDataType = dataType; }

    protected void initializeBean(Context context, Object propertyObject) throws InitializationException {
        this.propertyObject = propertyObject;
        super.initializeBean(context, propertyObject);
    }

    public void render(StringBuilder out) {
        if (targetUrl != null) {
            renderValue(out);
        } else {
            super.render(out);
        }
    }

    protected void renderValue(StringBuilder out) {
        String url = targetUrl != null ? targetUrl : getWebValue();
        String shown = caption != null && targetUrl != null ? text(caption) : url;
        if (propertyLabel != null && propertyObject != null) {
            try {
                Object v = getProperty(propertyObject, propertyLabel);
                shown = propertyLabelDataType != null ? propertyLabelDataType.objectToWeb(v) : String.valueOf(v);
            } catch (InitializationException e) {
                shown = e.getMessage();
            }
        }
        out.append("<a class=\"").append(cssClass()).append("\" href=\"").append(esc(url)).append("\"");
        if (targetFrame != null) out.append(" target=\"").append(esc(targetFrame)).append("\"");
        if (hint != null) out.append(" title=\"").append(esc(text(hint))).append("\"");
        out.append(">").append(esc(shown)).append("</a>");
    }
}
