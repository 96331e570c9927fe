// Stand-in for the web-bean UI framework's (server core) tree menu item: a link that opens its task at its depth.
// The root item holds the items that the configuration's <treeMenu> lists.
package com.ixretia.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.config.Configuration;

public class TreeItem extends WebBeanImpl {
    private final String taskId;
    private final int depth;
    private boolean root;
    private String parameters;

    public TreeItem(Context context, String name, String caption, String taskId, int depth) {
        super(context);
        setName(name);
        setCaption(caption);
        this.taskId = taskId;
        this.depth = depth;
    }

    public String getTaskId() { return taskId; }

    public boolean isRoot() { return root; }

    public void setRoot(boolean root) { this.root = root; }

    protected void initializeBean(Context context, Object propertyObject) throws InitializationException {
        if (root && childList.isEmpty()) {
            Configuration.WebFramework.TreeMenu menu =
                ((Configuration) context.getWebConfigurator().getConfiguration()).getWebFramework().getTreeMenu();
            Configuration.WebFramework.TreeMenu.Item[] items = menu == null ? new Configuration.WebFramework.TreeMenu.Item[0] : menu.getItem();
            for (int i = 0; i < items.length; i++) {
                TreeItem item = new TreeItem(context, "treeItem" + i, items[i].getCaption(), items[i].getTaskId(), depth + 1);
                item.parameters = items[i].getParameters();
                addWebBean(item);
            }
        }
        super.initializeBean(context, propertyObject);
    }

    public void render(StringBuilder out) {
        if (root) out.append("<ul class=\"TreeMenu\">");
        boolean current = taskId != null && taskId.equals(context.getCurrentTaskId());
        out.append("<li class=\"").append(cssClass()).append(current ? " current" : "").append("\"><a href=\"")
           .append(esc(context.getServicePath())).append("?task=").append(esc(taskId)).append("&amp;depth=").append(depth)
           .append(parameters == null ? "" : "&amp;" + esc(parameters)).append("\">").append(esc(text(caption))).append("</a>");
        if (!childList.isEmpty()) {
            out.append("<ul>");
            renderChildren(out);
            out.append("</ul>");
        }
        out.append("</li>");
        if (root) out.append("</ul>");
    }
}
