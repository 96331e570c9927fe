// Stand-in for the server core's persistence layer (com.ixretia.persistence): maps public fields of plain classes to tables.
package com.ixretia.persistence.query;

/** A filter that accepts the named fields (positive) or all but them (negative). */
public class PersistentFieldFilterImpl implements PersistentFieldFilter {
    private final PersistentFieldCollection fields;
    private final boolean positive;

    private PersistentFieldFilterImpl(PersistentFieldCollection fields, boolean positive) {
        this.fields = fields;
        this.positive = positive;
    }

    public static PersistentFieldFilter getPositiveFilter(PersistentFieldCollection fields) {
        return new PersistentFieldFilterImpl(fields, true);
    }

    public static PersistentFieldFilter getPositiveFilter(Class cls, String[] names) {
        return new PersistentFieldFilterImpl(new PersistentFieldCollection(cls, names), true);
    }

    public static PersistentFieldFilter getNegativeFilter(PersistentFieldCollection fields) {
        return new PersistentFieldFilterImpl(fields, false);
    }

    public boolean accepts(String fieldName) {
        return fields.contains(fieldName) == positive;
    }
}
