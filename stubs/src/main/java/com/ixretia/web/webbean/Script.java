// Stand-in for the web-bean UI framework's (server core) script: a <script> element of the page.
package com.ixretia.web.webbean;

import com.ixretia.web.Context;

public class Script extends WebBeanImpl {
    private String content = "";
    private String type;

    public Script(Context context) { super(context); }

    public void setContent(String content) { this.content = content; }

    public String getContent() { return content; }

    public void setType(String type) { this.type = type; }

    public void render(StringBuilder out) {
        out.append("<script").append(type == null ? "" : " type=\"text/" + esc(type) + "\"").append(">")
           .append(content.replace("</", "<\\/")).append("</script>");
    }
}
