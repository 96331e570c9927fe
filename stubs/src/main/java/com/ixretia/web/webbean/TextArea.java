// Stand-in for the web-bean UI framework's (server core) multi-line text input.
package com.ixretia.web.webbean;

import com.ixretia.web.Context;

public class TextArea extends Input {
    public TextArea(Context context) { super(context); }

    protected void renderValue(StringBuilder out) {
        out.append("<textarea name=\"").append(getInputName()).append("\">").append(esc(getWebValue())).append("</textarea>");
    }
}
