// Stand-in for the security core's HTTP digest helper: reads the parameters of a Digest header.
package com.garnetor.security.httpdigest;

import java.util.HashMap;
import java.util.Map;

public class HttpDigestHelper {
    /**
     * The name=value pairs (quoted or not) of a "Digest ..." header, names in lower case; null when the
     * header is no Digest one.
     */
    public static Map parseAuthentication(String header) {
        if (header == null) return null;
        String h = header.trim();
        if (!h.regionMatches(true, 0, "Digest", 0, 6) || (h.length() > 6 && !Character.isWhitespace(h.charAt(6)))) return null;
        Map map = new HashMap();
        int i = 6, n = h.length();
        while (i < n) {
            while (i < n && (h.charAt(i) == ',' || Character.isWhitespace(h.charAt(i)))) i++;
            int eq = h.indexOf('=', i);
            if (eq < 0) break;
            String name = h.substring(i, eq).trim().toLowerCase();
            i = eq + 1;
            String value;
            if (i < n && h.charAt(i) == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; i < n && h.charAt(i) != '"'; i++) {
                    if (h.charAt(i) == '\\' && i + 1 < n) i++;
                    b.append(h.charAt(i));
                }
                i++;
                value = b.toString();
            } else {
                int end = h.indexOf(',', i);
                if (end < 0) end = n;
                value = h.substring(i, end).trim();
                i = end;
            }
            map.put(name, value);
        }
        return map;
    }
}
