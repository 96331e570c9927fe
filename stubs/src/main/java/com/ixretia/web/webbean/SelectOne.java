// Stand-in for the web-bean UI framework's (server core) choice of one of several values.
package com.ixretia.web.webbean;

import com.ixretia.web.Context;

public class SelectOne extends Input {
    private String[] values = new String[0];
    private String[] labels;
    private String defaultValue;
    private String description;

    public SelectOne(Context context) { super(context); }

    public void setValues(String[] values) { this.values = values; }

    public void setLabels(String[] labels) { this.labels = labels; }

    public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }

    /** A text (bundle key) shown after the choice. */
    public void setDescription(String description) { this.description = description; }

    protected void renderValue(StringBuilder out) {
        String current = value != null ? getWebValue() : defaultValue;
        out.append("<select name=\"").append(getId()).append("\">");
        for (int i = 0; i < values.length; i++) {
            out.append("<option value=\"").append(esc(values[i])).append("\"")
               .append(values[i].equals(current) ? " selected" : "").append(">")
               .append(esc(labels != null && i < labels.length ? labels[i] : values[i])).append("</option>");
        }
        out.append("</select>");
        if (description != null) out.append(" <span class=\"description\">").append(esc(text(description))).append("</span>");
    }
}
