// Stand-in for the engine's XML schema model: the facets of a simple type, by facet name.
package org.garnetor.xml.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleTypeFacetsExtension {

    private final Map facets = new HashMap();

    public List getFacets(String name) {
        List list = (List) facets.get(name);
        if (list == null) {
            list = new ArrayList();
            facets.put(name, list);
        }
        return list;
    }
}
