// Stand-in for the web-bean UI framework's (server core) page transformer: caches the console's stylesheet text.
package com.ixretia.web;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class XSLTTransformer {
    private final Map<String, String> cache = new HashMap<>();

    /** The text of a class-path resource (the page stylesheet), read once until the cache is cleared. */
    public synchronized String getStylesheet(String resource) {
        String s = cache.get(resource);
        if (s == null) {
            try (InputStream in = XSLTTransformer.class.getClassLoader().getResourceAsStream(resource)) {
                s = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
            } catch (java.io.IOException e) {
                s = "";
            }
            cache.put(resource, s);
        }
        return s;
    }

    public synchronized void clearCache() { cache.clear(); }
}
