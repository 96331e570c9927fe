// Stand-in for the server core's URI: a parsed absolute URL with its query parameters (also of a URI such as
// uddi:?serviceKey=... that names no host and path).
package org.garnetor.transport;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class URI {
    private String scheme, userinfo, host, path, query, fragment, contextPath;
    private int port = -1;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public URI(String uri) {
        java.net.URI u = java.net.URI.create(uri);
        scheme = u.getScheme();
        userinfo = u.getRawUserInfo();
        host = u.getHost();
        port = u.getPort();
        path = u.getRawPath() == null ? "" : u.getRawPath();
        fragment = u.getRawFragment();
        String ssp = u.getRawSchemeSpecificPart();
        setQuery(u.isOpaque() && ssp.indexOf('?') >= 0 ? ssp.substring(ssp.indexOf('?') + 1) : u.getRawQuery());
    }

    private void setQuery(String q) {
        query = q;
        parameters.clear();
        if (q == null) return;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            parameters.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    public String getScheme() { return scheme; }

    public String getUserinfo() { return userinfo; }

    public String getHost() { return host; }

    /** The port, -1 when the URI names none. */
    public int getPort() { return port; }

    public String getPath() { return path; }

    public void setPath(String path) { this.path = path; }

    public String getQuery() { return query; }

    /** Sets (or replaces) a query parameter. */
    public void setParameter(String name, String value) {
        Map<String, String> p = new LinkedHashMap<>(parameters);
        p.put(name, value);
        StringBuilder q = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet())
            q.append(q.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        setQuery(q.toString());
    }

    /** The URI without its query and fragment. */
    public String getLocation() {
        String s = toExternalForm();
        int q = s.indexOf('?'), f = s.indexOf('#');
        int end = q >= 0 ? q : f >= 0 ? f : s.length();
        return s.substring(0, end);
    }

    public String getFragment() { return fragment; }

    /** The web-application context the path lies in; null when the server runs at the root. */
    public String getContextPath() { return contextPath; }

    /** The decoded value of the query parameter, or null. */
    public String getParameter(String name) { return parameters.get(name); }

    public Set getParameterNames() { return parameters.keySet(); }

    public String toExternalForm() {
        StringBuilder b = new StringBuilder();
        if (scheme != null) b.append(scheme).append(':');
        if (host != null) {
            b.append("//");
            if (userinfo != null) b.append(userinfo).append('@');
            b.append(host);
            if (port >= 0) b.append(':').append(port);
        }
        b.append(path);
        if (query != null) b.append('?').append(query);
        if (fragment != null) b.append('#').append(fragment);
        return b.toString();
    }

    public boolean equals(Object o) {
        return o instanceof URI && toExternalForm().equals(((URI) o).toExternalForm());
    }

    public int hashCode() { return toExternalForm().hashCode(); }

    public String toString() { return toExternalForm(); }
}
