// Stand-in for the web-bean UI framework's (server core) path navigator: links back to each level of the task stack.
package com.ixretia.web.webbean;

import com.ixretia.web.Context;

import java.util.List;

public class PathNavigator extends WebBeanImpl {
    public PathNavigator(Context context) {
        super(context);
        setName("pathNavigator");
    }

    public void render(StringBuilder out) {
        List<String> tasks = context.getTaskPath();
        out.append("<div class=\"").append(cssClass()).append("\">");
        for (int i = 0; i < tasks.size(); i++) {
            if (i > 0) out.append(" &gt; ");
            String caption = text("TREE_" + tasks.get(i));
            if (i == tasks.size() - 1) {
                out.append("<span>").append(esc(caption)).append("</span>");
            } else {
                out.append("<a href=\"").append(esc(context.getServicePath())).append("?depth=").append(i).append("\">")
                   .append(esc(caption)).append("</a>");
            }
        }
        out.append("</div>");
    }
}
