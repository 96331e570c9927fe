// Stand-in for the web-bean UI framework's (server core) event of a value bound to or unbound from an HTTP session.
package com.ixretia.web.util.session;

public class ServerSessionBindingEvent extends java.util.EventObject {
    private final String name;

    public ServerSessionBindingEvent(ServerSession session, String name) {
        super(session);
        this.name = name;
    }

    public String getName() { return name; }

    public ServerSession getSession() { return (ServerSession) getSource(); }
}
