// Stand-in for the web-bean UI framework's (server core) list: a table with a row of its pattern beans for each
// element of the array (or collection, iterator, enumeration) it is initialized with.
package com.ixretia.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.WebException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class GroupList extends WebBeanImpl {
    protected final List<WebBean> patterns = new ArrayList<>();
    protected List rows = new ArrayList();

    private boolean multipage;
    private int pageSize = 10;

    public GroupList(Context context) { super(context); }

    /** Shows the rows a page (of the page size) at a time, with buttons to the other pages. */
    public void setMultipage(boolean multipage) { this.multipage = multipage; }

    public void setPageSize(int pageSize) { this.pageSize = pageSize; }

    public void addPaternWebBean(WebBean bean) { patterns.add(bean); }

    protected void initializeBean(Context context, Object propertyObject) throws InitializationException {
        Object list = propertyName != null && propertyObject != null ? getProperty(propertyObject, propertyName) : propertyObject;
        rows = list instanceof Object[] ? new ArrayList(Arrays.asList((Object[]) list))
             : list instanceof Collection ? new ArrayList((Collection) list) : new ArrayList();
        if (list instanceof java.util.Iterator) ((java.util.Iterator) list).forEachRemaining(rows::add);
        if (list instanceof java.util.Enumeration) rows = java.util.Collections.list((java.util.Enumeration) list);
        super.initializeBean(context, propertyObject);
    }

    /** The pattern bean's copy for a row (its inputs named by the row). */
    private static WebBean cell(WebBean pattern, int row) throws InitializationException {
        try {
            WebBean cell = (WebBean) pattern.clone();
            if (cell instanceof WebBeanImpl) ((WebBeanImpl) cell).row = row;
            return cell;
        } catch (CloneNotSupportedException e) {
            throw new InitializationException("Can not copy the list's bean " + pattern.getName(), e);
        }
    }

    /** Parses the inputs of each row into the row's object. */
    public void parse(Context context, Object propertyObject) throws WebException {
        for (int r = 0; r < rows.size(); r++) {
            for (WebBean pattern : patterns) cell(pattern, r).parse(context, rows.get(r));
        }
        super.parse(context, propertyObject);
    }

    public void render(StringBuilder out) {
        out.append("<div class=\"").append(cssClass()).append("\"");
        if (name != null) out.append(" id=\"").append(esc(name)).append("\"");
        out.append(">");
        if (caption != null) out.append("<div class=\"caption\">").append(esc(text(caption))).append("</div>");
        out.append("<table><tr>");
        for (WebBean p : patterns) {
            String c = p instanceof WebBeanImpl ? ((WebBeanImpl) p).getCaptionKey() : null;
            out.append("<th>").append(c == null ? "" : esc(text(c))).append("</th>");
        }
        out.append("</tr>");
        int pages = multipage && pageSize > 0 ? (rows.size() + pageSize - 1) / pageSize : 1;
        int page = 0;
        try {
            page = Math.max(0, Math.min(pages - 1, Integer.parseInt(context.getParams().getParameter(getId() + ".page"))));
        } catch (NumberFormatException e) {
            // the first page
        }
        List shown = pages > 1 ? rows.subList(page * pageSize, Math.min(rows.size(), (page + 1) * pageSize)) : rows;
        for (int r = 0; r < shown.size(); r++) {
            Object row = shown.get(r);
            out.append("<tr>");
            for (WebBean pattern : patterns) {
                out.append("<td>");
                try {
                    WebBean p = cell(pattern, rows.indexOf(row));
                    p.initialize(context, row);
                    if (p instanceof WebBeanValue) ((WebBeanValue) p).renderValue(out);
                    else p.render(out);
                } catch (InitializationException e) {
                    out.append(esc(e.getMessage()));
                }
                out.append("</td>");
            }
            out.append("</tr>");
        }
        out.append("</table>");
        if (pages > 1) {
            out.append("<div class=\"pages\">");
            for (int i = 0; i < pages; i++) {
                out.append("<button type=\"submit\" formnovalidate name=\"").append(getId()).append(".page\" value=\"").append(i)
                   .append("\"").append(i == page ? " disabled" : "").append(">").append(i + 1).append("</button>");
            }
            out.append("</div>");
        }
        renderChildren(out);
        out.append("</div>");
    }
}
