// Stand-in for the server core's persistence layer (com.ixretia.persistence): maps public fields of plain classes to tables.
package com.ixretia.persistence;

import com.ixretia.persistence.query.PersistentClass;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.NoSuchElementException;

/** Iterates over the rows of a query, each made into an object of the query's result class. */
public class ResultSetIterator {
    private final ResultSet rs;
    private final Class resultClass;
    private final List fields;
    private final ClassLoader loader;
    private boolean fetched;
    private boolean more;

    public ResultSetIterator(ResultSet rs, Class resultClass, List fields, ClassLoader loader) {
        this.rs = rs;
        this.resultClass = resultClass;
        this.fields = fields;
        this.loader = loader;
    }

    public boolean hasNext() throws PersistenceException {
        if (!fetched) {
            try {
                more = rs.next();
            } catch (SQLException e) {
                throw new PersistenceSqlException(e);
            }
            fetched = true;
        }
        return more;
    }

    public Object next() throws PersistenceException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        fetched = false;
        try {
            Object row = PersistentClass.newInstance(resultClass);
            for (int i = 0; i < fields.size(); i++) {
                Field f = (Field) fields.get(i);
                PersistentClass.setField(row, f, PersistentClass.readColumn(rs, i + 1, f.getType(), loader));
            }
            return row;
        } catch (SQLException e) {
            throw new PersistenceSqlException(e);
        }
    }

    /** Rows are read only. */
    public void remove() throws PersistenceException {
        throw new UnsupportedOperationException("remove");
    }
}
