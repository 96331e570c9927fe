// Stand-in for the web-bean UI framework's (server core) tree menu item: a link that opens its task at its depth.
// The root item holds the items that the configuration's <treeMenu> lists (of their own TreeItem class where one is
// named: such an item fills in its children in initWebBeanFromConfig). An item given a control shows as that control.
package com.ixretia.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.config.Configuration;

public class TreeItem extends WebBeanImpl {
    private final String taskId;
    private final int depth;
    private boolean root;
    private String parameters;
    private Control control;
    private TreeItem parent;

    public TreeItem(Context context, String name, String caption, String taskId, int depth) {
        super(context);
        setName(name);
        setCaption(caption);
        this.taskId = taskId;
        this.depth = depth;
    }

    public TreeItem(Context context, String name, String caption, String taskId, Integer depth) {
        this(context, name, caption, taskId, depth == null ? 0 : depth.intValue());
    }

    public String getTaskId() { return taskId; }

    /** The control that opens the item (by default one to its task at its depth). */
    public Control getControl() {
        if (control == null) {
            control = new Control(context);
            control.setName(getName());
            control.setTargetTaskId(taskId);
            control.setTargetDepth(depth);
        }
        return control;
    }

    public void setControl(Control control) { this.control = control; }

    public TreeItem getParent() { return parent; }

    public void setParent(TreeItem parent) { this.parent = parent; }

    public void addItem(TreeItem item) { addWebBean(item); }

    public boolean isRoot() { return root; }

    public void setRoot(boolean root) { this.root = root; }

    protected void initializeBean(Context context, Object propertyObject) throws InitializationException {
        if (root && childList.isEmpty()) {
            Configuration.WebFramework.TreeMenu menu =
                ((Configuration) context.getWebConfigurator().getConfiguration()).getWebFramework().getTreeMenu();
            Configuration.WebFramework.TreeMenu.Item[] items = menu == null ? new Configuration.WebFramework.TreeMenu.Item[0] : menu.getItem();
            for (int i = 0; i < items.length; i++) {
                String itemName = items[i].getName() != null ? items[i].getName() : "treeItem" + i;
                TreeItem item;
                try {
                    item = items[i].getClassName() == null
                        ? new TreeItem(context, itemName, items[i].getCaption(), items[i].getTaskId(), depth + 1)
                        : (TreeItem) Class.forName(items[i].getClassName())
                            .getConstructor(Context.class, String.class, String.class, String.class, Integer.class)
                            .newInstance(context, itemName, items[i].getCaption(), items[i].getTaskId(), Integer.valueOf(depth + 1));
                } catch (Exception e) {
                    throw new InitializationException("Can not make tree item " + items[i].getClassName(), e);
                }
                item.parameters = items[i].getParameters();
                item.setParent(this);
                addWebBean(item);
            }
        }
        super.initializeBean(context, propertyObject);
    }

    public void render(StringBuilder out) {
        if (root) out.append("<ul class=\"TreeMenu\">");
        boolean current = taskId != null && taskId.equals(context.getCurrentTaskId());
        out.append("<li class=\"").append(cssClass()).append(current ? " current" : "").append("\">");
        if (control != null && !root) {
            if (control.getLabel() == null) control.setLabel(caption);
            control.render(out);
        } else {
            out.append("<a href=\"").append(esc(context.getServicePath())).append("?task=").append(esc(taskId)).append("&amp;depth=")
               .append(depth).append(parameters == null ? "" : "&amp;" + esc(parameters)).append("\">").append(esc(text(caption))).append("</a>");
        }
        if (!childList.isEmpty()) {
            out.append("<ul>");
            renderChildren(out);
            out.append("</ul>");
        }
        out.append("</li>");
        if (root) out.append("</ul>");
    }
}
