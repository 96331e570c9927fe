// Stand-in for the web-bean UI framework's (server core) local session, over a map.
package com.ixretia.web;

import java.util.HashMap;
import java.util.Map;

public class LocalSessionImpl implements LocalSession, java.io.Serializable {
    private final Map values = new HashMap();

    public Object getValue(String name) { return values.get(name); }

    public void putValue(String name, Object value) { values.put(name, value); }

    public void removeValue(String name) { values.remove(name); }
}
