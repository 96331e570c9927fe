// Stand-in for the web-bean UI framework's (server core) HTTP session: attributes kept between requests of one
// browser (a cookie names it).
package com.ixretia.web.util.session;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerSession {
    private final String id;
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private boolean valid = true;

    public ServerSession(String id) { this.id = id; }

    public String getId() { return id; }

    public boolean isValid() { return valid; }

    public Object getAttribute(String name) { return attributes.get(name); }

    public void setAttribute(String name, Object value) {
        Object old = attributes.put(name, value);
        if (old != null && old != value) unbound(name, old);
        if (value instanceof ServerSessionBindingListener)
            ((ServerSessionBindingListener) value).valueBound(new ServerSessionBindingEvent(this, name));
    }

    public Object getValue(String name) { return getAttribute(name); }

    public void putValue(String name, Object value) { setAttribute(name, value); }

    public void removeValue(String name) {
        Object old = attributes.remove(name);
        if (old != null) unbound(name, old);
    }

    public void removeAttribute(String name) { removeValue(name); }

    /** Drops every attribute (telling the listeners); the request goes on in a new session (a new cookie). */
    public void invalidate() {
        valid = false;
        for (String name : new ArrayList<>(attributes.keySet())) removeValue(name);
    }

    /** Puts the attributes into another session too. */
    public void copyTo(ServerSession other) { other.attributes.putAll(attributes); }

    private void unbound(String name, Object value) {
        if (value instanceof ServerSessionBindingListener)
            ((ServerSessionBindingListener) value).valueUnbound(new ServerSessionBindingEvent(this, name));
    }
}
