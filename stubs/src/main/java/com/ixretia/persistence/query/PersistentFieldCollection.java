// Stand-in for the server core's persistence layer (com.ixretia.persistence): maps public fields of plain classes to tables.
package com.ixretia.persistence.query;

import java.util.ArrayList;
import java.util.List;

/** A list of fields of one persistent class: an index, or the fields a filter names. */
public class PersistentFieldCollection {
    private final List fields = new ArrayList();

    public PersistentFieldCollection() {
    }

    public PersistentFieldCollection(Class cls, String[] names) {
        PersistentClass pc = PersistentClass.getInstance(cls);
        for (int i = 0; i < names.length; i++) {
            add(pc.field(names[i]));
        }
    }

    public void add(PersistentField field) {
        fields.add(field);
    }

    public List getFields() {
        return fields;
    }

    public boolean contains(String name) {
        for (int i = 0; i < fields.size(); i++) {
            if (((PersistentField) fields.get(i)).name().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
