// Stand-in for the server core's persistence layer (com.ixretia.persistence): maps public fields of plain classes to tables.
package com.ixretia.persistence.query;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/** A value bound to a parameter of a prepared statement. */
public class Constant {
    private final Object value;

    private Constant(Object value) {
        this.value = value;
    }

    public static Constant valueOf(long value) {
        return new Constant(Long.valueOf(value));
    }

    public static Constant valueOf(int value) {
        return new Constant(Integer.valueOf(value));
    }

    public static Constant valueOf(boolean value) {
        return new Constant(Boolean.valueOf(value));
    }

    public static Constant valueOf(Object value) {
        return new Constant(value);
    }

    public void setPrepStmtParam(PreparedStatement ps, int index) throws SQLException {
        PersistentClass.bind(ps, index, value);
    }

    public String toString() {
        return String.valueOf(value);
    }
}
