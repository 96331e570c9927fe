// Stand-in for the server core's persistence layer (com.ixretia.persistence): maps public fields of plain classes to tables.
package com.ixretia.persistence.query;

import java.util.ArrayList;
import java.util.List;

/** The sort order of a query. */
public class OrderBy {
    private final List terms = new ArrayList();

    public void addAsc(PersistentField field) {
        terms.add(field.name() + " ASC");
    }

    public void addDesc(PersistentField field) {
        terms.add(field.name() + " DESC");
    }

    public String getSql() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < terms.size(); i++) {
            sb.append(i == 0 ? " ORDER BY " : ", ").append(terms.get(i));
        }
        return sb.toString();
    }
}
