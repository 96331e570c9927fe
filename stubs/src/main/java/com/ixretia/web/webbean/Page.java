// Stand-in for the web-bean UI framework's (server core) output page: the tree of web beans a task builds, with
// the page's events; rendered into the HTML page of the response.
package com.ixretia.web.webbean;

import com.ixretia.web.Context;

import java.util.HashMap;
import java.util.Map;

public class Page extends WebBeanImpl {
    private final Map events = new HashMap();

    public Page(Context context) { super(context); }

    public Map getEvents() { return events; }
}
