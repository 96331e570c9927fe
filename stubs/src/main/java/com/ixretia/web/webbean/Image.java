// Stand-in for the web-bean UI framework's (server core) image.
package com.ixretia.web.webbean;

import com.ixretia.web.Context;

public class Image extends WebBeanImpl {
    private String src;

    public Image(Context context) { super(context); }

    public void setSrc(String src) { this.src = src; }

    public void render(StringBuilder out) {
        out.append("<img class=\"").append(cssClass()).append("\" src=\"").append(esc(src)).append("\" alt=\"")
           .append(esc(caption == null ? "" : text(caption))).append("\">");
    }
}
