// Stand-in for the web-bean UI framework's (server core) text input: a value posted under the bean's id; parse
// writes it to the bound property.
package com.ixretia.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.WebException;

public class Input extends WebBeanValue {
    protected boolean required;

    /** The name the value is posted under when not the bean's id (an input in a row of a list). */
    private String postedName;

    public Input(Context context) { super(context); }

    protected String getPostedName() { return postedName != null ? postedName : getId(); }

    void setPostedName(String postedName) { this.postedName = postedName; }

    public boolean isRequired() { return required; }

    public void setRequired(boolean required) { this.required = required; }

    public void parse(Context context, Object propertyObject) throws WebException {
        String posted = context.getParams().getParameter(getId());
        if (posted == null) return;
        Object v = dataType != null ? dataType.webToObject(posted) : posted;
        value = v;
        if (propertyName != null && propertyObject != null) setProperty(propertyObject, propertyName, v);
    }

    protected String inputType() { return "text"; }

    protected void renderValue(StringBuilder out) {
        out.append("<input type=\"").append(inputType()).append("\" name=\"").append(getPostedName()).append("\" id=\"")
           .append(getId()).append("\" value=\"").append(esc("password".equals(inputType()) ? "" : getWebValue())).append("\"");
        if (required) out.append(" required");
        String enter = events.get("onenter");
        if (enter != null) out.append(" onkeydown=\"if(event.keyCode==13){").append(esc(enter)).append(";return false;}\"");
        out.append(">");
    }
}
