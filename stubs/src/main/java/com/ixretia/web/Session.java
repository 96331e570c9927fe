// Stand-in for the web-bean UI framework's (server core) session: named values.
package com.ixretia.web;

public interface Session {
    Object getValue(String name);

    void putValue(String name, Object value);

    void removeValue(String name);
}
