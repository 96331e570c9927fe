// Stand-in for the server core's path normalizer: drops "." segments and folds "name/.."; a ".." that would go
// above the start of the path stays in front, so callers can refuse it.
package com.garnetor.transport;

import java.util.ArrayDeque;
import java.util.Deque;

public class URIPathNormalizer {
    public static String normalize(String path) {
        boolean absolute = path.startsWith("/"), trailing = path.endsWith("/") && path.length() > 1;
        Deque<String> out = new ArrayDeque<>();
        for (String s : path.split("/")) {
            if (s.isEmpty() || s.equals(".")) continue;
            if (s.equals("..") && !out.isEmpty() && !out.peekLast().equals("..")) out.removeLast();
            else out.addLast(s);
        }
        String r = (absolute ? "/" : "") + String.join("/", out);
        return trailing && !out.isEmpty() ? r + "/" : r;
    }
}
