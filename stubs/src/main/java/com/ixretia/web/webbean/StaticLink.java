// Stand-in for the web-bean UI framework's (server core) link to a fixed URL.
package com.ixretia.web.webbean;

import com.ixretia.web.Context;

public class StaticLink extends WebBeanImpl {
    private String targetUrl;
    private String targetFrame;

    public StaticLink(Context context) { super(context); }

    public String getTargetUrl() { return targetUrl; }

    public void setTargetUrl(String targetUrl) { this.targetUrl = targetUrl; }

    public void setTargetFrame(String targetFrame) { this.targetFrame = targetFrame; }

    public void render(StringBuilder out) {
        out.append("<a class=\"").append(cssClass()).append("\" href=\"").append(esc(targetUrl)).append("\"");
        if (targetFrame != null) out.append(" target=\"").append(esc(targetFrame)).append("\"");
        if (hint != null) out.append(" title=\"").append(esc(text(hint))).append("\"");
        out.append(">").append(esc(text(caption != null ? caption : targetUrl))).append("</a>");
    }
}
