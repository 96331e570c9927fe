// Stand-in for the web-bean UI framework's (server core) listener of values put into or taken out of an HTTP session.
package com.ixretia.web.util.session;

public interface ServerSessionBindingListener extends java.util.EventListener {
    void valueBound(ServerSessionBindingEvent event);

    void valueUnbound(ServerSessionBindingEvent event);
}
