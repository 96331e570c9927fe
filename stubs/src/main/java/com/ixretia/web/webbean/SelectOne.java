// Stand-in for the web-bean UI framework's (server core) choice of one of several values (a check box when there is one value).
package com.ixretia.web.webbean;

import com.ixretia.web.Context;

import java.util.Map;

public class SelectOne extends Input {
    private String[] values = new String[0];
    private String[] labels;
    private String defaultValue;
    private String description;

    public SelectOne(Context context) { super(context); }

    public void setValues(String[] values) { this.values = values; }

    public String[] getValues() { return values; }

    public void setLabels(String[] labels) { this.labels = labels; }

    public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }

    /** A text (bundle key) shown after the choice. */
    public void setDescription(String description) { this.description = description; }

    /** A check box shown on the posted form (its marker is posted) but not ticked posts nothing: it reads as unticked. */
    protected String posted(Context context) {
        String posted = super.posted(context);
        return posted == null && context.getParams().getParameter(getInputName() + ".shown") != null ? "" : posted;
    }

    protected void renderValue(StringBuilder out) {
        String current = value != null ? getWebValue() : defaultValue;
        if (values.length == 1 && dataType instanceof com.ixretia.web.webbean.datatype.TypeBoolean) {
            // one value: a check box (the parameter comes only when it is ticked; the marker tells it was on the form)
            out.append("<input type=\"checkbox\" name=\"").append(getInputName()).append("\" value=\"").append(esc(values[0])).append("\"")
               .append(values[0].equals(current) ? " checked" : "").append(">");
            out.append("<input type=\"hidden\" name=\"").append(getInputName()).append(".shown\">");
            if (description != null) out.append(" <span class=\"description\">").append(esc(text(description))).append("</span>");
            return;
        }
        out.append("<select name=\"").append(getInputName()).append("\"");
        for (Map.Entry<String, String> e : events.entrySet()) out.append(" ").append(e.getKey().toLowerCase()).append("=\"").append(esc(e.getValue())).append("\"");
        out.append(">");
        for (int i = 0; i < values.length; i++) {
            // a null value is the data type's text of null (e.g. "no provider")
            String v = values[i] != null ? values[i] : dataType != null ? dataType.objectToWeb(null) : "";
            String label = labels != null && i < labels.length && labels[i] != null ? labels[i] : v;
            out.append("<option value=\"").append(esc(v)).append("\"")
               .append(v.equals(current) ? " selected" : "").append(">")
               .append(esc(label)).append("</option>");
        }
        out.append("</select>");
        renderChildren(out);
        if (description != null) out.append(" <span class=\"description\">").append(esc(text(description))).append("</span>");
    }
}
