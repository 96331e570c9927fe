// Stand-in for the server core's persistence layer (com.ixretia.persistence): maps public fields of plain classes to tables.
package com.ixretia.persistence.query;

/** A column of a persistent class, and the conditions on it. */
public class PersistentField {
    private final PersistentClass persistentClass;
    private final String name;

    PersistentField(PersistentClass persistentClass, String name) {
        this.persistentClass = persistentClass;
        this.name = name;
    }

    /** The column name. */
    public String name() {
        return name;
    }

    public PersistentClass getPersistentClass() {
        return persistentClass;
    }

    public Expression equal(Object value) {
        if (value == null) {
            return new Expression(persistentClass, name + " IS NULL", new Object[0]);
        }
        return new Expression(persistentClass, name + "=?", new Object[] {value});
    }

    public Expression equal(long value) {
        return equal(Long.valueOf(value));
    }

    public Expression equal(int value) {
        return equal(Integer.valueOf(value));
    }

    public Expression equal(boolean value) {
        return equal(Boolean.valueOf(value));
    }

    /** A LIKE condition; the pattern escapes its literal wildcards with a backslash. */
    public Expression like(String pattern) {
        return new Expression(persistentClass, name + " LIKE ? ESCAPE '\\'", new Object[] {pattern});
    }

    public Expression between(long lower, long upper) {
        return new Expression(persistentClass, name + " BETWEEN ? AND ?",
                new Object[] {Long.valueOf(lower), Long.valueOf(upper)});
    }

    /** Escapes the LIKE wildcards and the escape character itself, so the text matches literally. */
    public static String escapeLikePattern(String text) {
        StringBuffer sb = new StringBuffer(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '%' || c == '_') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public String toString() {
        return persistentClass.getName() + "." + name;
    }
}
