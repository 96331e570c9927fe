// Stand-in for the web-bean UI framework's (server core) text input: a value posted under the bean's id; parse
// writes it to the property of the object the bean was initialized with.
package com.ixretia.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.WebException;

public class Input extends WebBeanValue {
    protected boolean required;

    public Input(Context context) { super(context); }

    public boolean isRequired() { return required; }

    public void setRequired(boolean required) { this.required = required; }

    public void parse(Context context, Object propertyObject) throws WebException {
        String posted = posted(context);
        if (posted == null) return;
        Object v = dataType != null ? dataType.webToObject(posted) : posted;
        changed = !String.valueOf(v).equals(String.valueOf(value));
        value = v;
        Object bound = getPropertyObject() != null ? getPropertyObject() : propertyObject; // the object the bean was initialized with
        if (propertyName != null && bound != null) setProperty(bound, propertyName, v);
    }

    /** The value posted for the bean, or null when none was. */
    protected String posted(Context context) { return context.getParams().getParameter(getInputName()); }

    protected String inputType() { return "text"; }

    protected void renderValue(StringBuilder out) {
        out.append("<input type=\"").append(inputType()).append("\" name=\"").append(getInputName()).append("\" id=\"")
           .append(getInputName()).append("\" value=\"").append(esc("password".equals(inputType()) ? "" : getWebValue())).append("\"");
        if (required) out.append(" required");
        String enter = events.get("onenter");
        if (enter != null) out.append(" onkeydown=\"if(event.keyCode==13){").append(esc(enter)).append(";return false;}\"");
        out.append(">");
    }
}
