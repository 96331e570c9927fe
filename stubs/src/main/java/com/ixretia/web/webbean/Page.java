// Stand-in for the web-bean UI framework's (server core) output page: the tree of web beans a task builds, with
// the page's events; rendered into the HTML page of the response.
package com.ixretia.web.webbean;

import com.ixretia.web.Context;

import java.util.Map;

public class Page extends WebBeanImpl {
    public Page(Context context) { super(context); }

    /** The page's events (e.g. "onLoad"), run by the HTML body. */
    public Map getEvents() { return events; }

    private final Map checkers = new java.util.LinkedHashMap();

    /** Names the browser-side check of the value bean's input. */
    public void addGlobalJavaScriptChecker(WebBeanValue bean, String checker) { checkers.put(bean, checker); }

    public Map getGlobalJavaScriptCheckers() { return checkers; }

    /** Takes every bean off the page (what was written of it is dropped). */
    public void clear() throws java.io.IOException { childList.clear(); }

    /** The download bean of the page, if a task put one there. */
    public Download getDownload() {
        for (Object o : childList) if (o instanceof Download) return (Download) o;
        return null;
    }
}
