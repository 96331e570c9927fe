// Stand-in for the server core's persistence layer (com.ixretia.persistence): maps public fields of plain classes to tables.
package com.ixretia.persistence.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An SQL condition on the columns of one persistent class, with its values kept as parameters. */
public class Expression {
    private final PersistentClass persistentClass;
    private final String sql;
    private final List values;

    Expression(PersistentClass persistentClass, String sql, Object[] values) {
        this(persistentClass, sql, new ArrayList(Arrays.asList(values)));
    }

    private Expression(PersistentClass persistentClass, String sql, List values) {
        this.persistentClass = persistentClass;
        this.sql = sql;
        this.values = values;
    }

    public Expression and(Expression other) {
        return combine("AND", other);
    }

    public Expression or(Expression other) {
        return combine("OR", other);
    }

    private Expression combine(String op, Expression other) {
        List all = new ArrayList(values);
        all.addAll(other.values);
        return new Expression(persistentClass, "(" + sql + ") " + op + " (" + other.sql + ")", all);
    }

    public PersistentClass getPersistentClass() {
        return persistentClass;
    }

    /** The condition with a '?' for each value. */
    public String getSql() {
        return sql;
    }

    /** The values of the parameters, in order. */
    public List getValues() {
        return values;
    }

    public String toString() {
        return sql + " " + values;
    }
}
