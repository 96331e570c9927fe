// Stand-in for the server core's stack of namespace declarations: prefix and URI pairs pushed by a tokenizer for an
// element; "used" is the number of pairs it holds.
package org.garnetor.xml;

import java.util.ArrayList;
import java.util.List;

public class DeclaredPrefixesStack {
    public int used;
    private final List<String[]> pairs = new ArrayList<>();

    public void push(String prefix, String uri) {
        if (used < pairs.size()) pairs.set(used, new String[] {prefix, uri});
        else pairs.add(new String[] {prefix, uri});
        used++;
    }

    public String getPrefix(int index) {
        return pairs.get(index)[0];
    }

    public String getURI(int index) {
        return pairs.get(index)[1];
    }
}
