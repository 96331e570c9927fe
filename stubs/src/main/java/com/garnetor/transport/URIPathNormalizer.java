// Stand-in for the server core's URI path normalizer: drops "." segments and folds "name/.." pairs; a ".." that
// would climb above the start stays at the front, so callers can see that the path leaves its context.
package com.garnetor.transport;

import java.util.LinkedList;

public class URIPathNormalizer {
    public static String normalize(String path) {
        LinkedList<String> segments = new LinkedList<>();
        for (String s : path.split("/", -1)) {
            if (s.equals(".") || (s.isEmpty() && !segments.isEmpty())) continue;
            if (s.equals("..") && !segments.isEmpty() && !segments.getLast().equals("..") && !segments.getLast().isEmpty())
                segments.removeLast();
            else segments.add(s);
        }
        String result = String.join("/", segments);
        return path.endsWith("/") && !result.endsWith("/") ? result + "/" : result;
    }
}
