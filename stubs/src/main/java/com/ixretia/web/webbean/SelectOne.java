// Stand-in for the web-bean UI framework's (server core) choice of one of several values.
package com.ixretia.web.webbean;

import com.ixretia.web.Context;

public class SelectOne extends Input {
    private String[] values = new String[0];
    private String[] labels;
    private String defaultValue;

    public SelectOne(Context context) { super(context); }

    public void setValues(String[] values) { this.values = values; }

    public void setLabels(String[] labels) { this.labels = labels; }

    public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }

    protected void renderValue(StringBuilder out) {
        String current = value != null ? getWebValue() : defaultValue;
        out.append("<select name=\"").append(getId()).append("\">");
        for (int i = 0; i < values.length; i++) {
            out.append("<option value=\"").append(esc(values[i])).append("\"")
               .append(values[i].equals(current) ? " selected" : "").append(">")
               .append(esc(labels != null && i < labels.length ? labels[i] : values[i])).append("</option>");
        }
        out.append("</select>");
    }
}
