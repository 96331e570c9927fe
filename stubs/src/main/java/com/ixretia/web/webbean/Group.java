// Stand-in for the web-bean UI framework's (server core) group: a web bean holding others, its controls with their
// captions.
package com.ixretia.web.webbean;

import com.ixretia.web.Context;

public class Group extends WebBeanImpl {
    public Group(Context context) { super(context); }

    /** A control of the group follows its caption where that names more than its label (e.g. the right a Grant
     *  button grants); the other beans show their own captions. */
    protected void renderChildren(StringBuilder out) {
        for (Object o : childList) {
            Control c = o instanceof Control ? (Control) o : null;
            if (c != null && c.getCaption() != null && c.getLabel() != null && !text(c.getCaption()).equals(text(c.getLabel())))
                out.append("<span class=\"caption\">").append(esc(text(c.getCaption()))).append(": </span>");
            ((WebBean) o).render(out);
        }
    }
}
