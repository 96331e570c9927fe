// Stand-in for the web-bean UI framework's (server core) tabbed box: a row of tab headers and the content of the
// active tab (the first while none is chosen). Pressing a header posts "<box name>.activeTab" = the tab's name and opens the tab's task at its depth.
// A box keeps its active tab where saveState puts it (subclasses), loadState reads it back.
package com.ixretia.web.webbean;

import com.ixretia.web.Context;

import java.util.ArrayList;
import java.util.List;

public class TabbedBox extends WebBeanImpl {
    private final List tabs = new ArrayList();
    private String activeTab;

    public TabbedBox(Context context) { super(context); }

    /** A tab: its content bean and the task (at a depth) its header opens. */
    public static class TabbedBoxItem implements java.io.Serializable {
        private final WebBean webbean;
        private final String taskId;
        private final int depth;

        public TabbedBoxItem(WebBean webbean, String taskId, int depth) {
            this.webbean = webbean;
            this.taskId = taskId;
            this.depth = depth;
        }

        public WebBean getWebbean() { return webbean; }

        public String getTaskId() { return taskId; }

        public int getDepth() { return depth; }
    }

    public void addTab(WebBean tab, String taskId, int depth) { tabs.add(new TabbedBoxItem(tab, taskId, depth)); }

    /** A tab whose header stays on the current task. */
    public void addTab(WebBean tab) { addTab(tab, null, context.getSessionStack().getCurrentDepth()); }

    /** The content of the active tab. */
    public WebBean getContentGroup() { return active(); }

    private String parserType;

    /** The name of the parser of the box's posted values. */
    public void setParserType(String parserType) { this.parserType = parserType; }

    /** The tabs ({@link TabbedBoxItem}) in their order. */
    public List getTabWebBeanList() { return tabs; }

    public String getActiveTab() {
        return activeTab == null && !tabs.isEmpty() ? ((TabbedBoxItem) tabs.get(0)).getWebbean().getName() : activeTab;
    }

    public void setActiveTab(String activeTab) { this.activeTab = activeTab; }

    private WebBean active() {
        for (Object o : tabs) {
            WebBean tab = ((TabbedBoxItem) o).getWebbean();
            if (tab.getName() != null && tab.getName().equals(getActiveTab())) return tab;
        }
        return null;
    }

    protected void initializeBean(Context context, Object propertyObject) throws InitializationException {
        super.initializeBean(context, propertyObject);
        WebBean tab = active();
        if (tab != null) tab.initialize(context, propertyObject);
    }

    /** Parses its children and the active tab's content. */
    public void parse(Context context, Object propertyObject) throws com.ixretia.web.WebException {
        super.parse(context, propertyObject);
        WebBean tab = active();
        if (tab != null) tab.parse(context, propertyObject);
    }

    public void render(StringBuilder out) {
        out.append("<div class=\"").append(cssClass()).append("\"");
        if (name != null) out.append(" id=\"").append(esc(name)).append("\"");
        out.append("><div class=\"tabs\">");
        for (Object o : tabs) {
            TabbedBoxItem item = (TabbedBoxItem) o;
            WebBean tab = item.getWebbean();
            java.util.Map<String, Object> params = new java.util.LinkedHashMap<>();
            params.put(name + ".activeTab", tab.getName());
            String key = context.registerControl(getId() + "." + tab.getName(), null, item.getTaskId(), item.getDepth(), params);
            String caption = tab instanceof WebBeanImpl ? ((WebBeanImpl) tab).getCaption() : tab.getName();
            out.append("<button type=\"submit\" formnovalidate name=\"control\" value=\"").append(esc(key)).append("\" class=\"tab")
               .append(tab.getName() != null && tab.getName().equals(getActiveTab()) ? " active" : "").append("\">")
               .append(esc(text(caption))).append("</button>");
        }
        out.append("</div>");
        WebBean tab = active();
        if (tab != null) tab.render(out);
        renderChildren(out);
        out.append("</div>");
    }
}
