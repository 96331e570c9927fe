// Stand-in for the server core's persistence layer (com.ixretia.persistence): maps public fields of plain classes to tables.
package com.ixretia.persistence.query;

import com.ixretia.persistence.PersistenceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class whose objects are rows of a table: the table is named after the class (its simple name),
 * a column after each public instance field, and the fields whose names end in "PK" form the
 * primary key. Serializable values are kept as bytes.
 */
public class PersistentClass {
    private static final Map instances = new HashMap();

    private final Class cls;
    private final String name;
    private final List fields = new ArrayList();

    private PersistentClass(Class cls) {
        this.cls = cls;
        String n = cls.getName();
        this.name = n.substring(Math.max(n.lastIndexOf('.'), n.lastIndexOf('$')) + 1);
        Field[] declared = cls.getDeclaredFields();
        for (int i = 0; i < declared.length; i++) {
            int mod = declared[i].getModifiers();
            if (Modifier.isPublic(mod) && !Modifier.isStatic(mod) && !Modifier.isTransient(mod)) {
                declared[i].setAccessible(true);
                fields.add(declared[i]);
            }
        }
    }

    public static synchronized PersistentClass getInstance(Class cls) {
        PersistentClass pc = (PersistentClass) instances.get(cls);
        if (pc == null) {
            pc = new PersistentClass(cls);
            instances.put(cls, pc);
        }
        return pc;
    }

    /** The table name. */
    public String getName() {
        return name;
    }

    public Class getPersistentClass() {
        return cls;
    }

    public PersistentField field(String fieldName) {
        if (getField(fieldName) == null) {
            throw new IllegalArgumentException("No persistent field " + fieldName + " in " + cls.getName());
        }
        return new PersistentField(this, fieldName);
    }

    /** The persistent fields in declaration order. */
    public List getFields() {
        return fields;
    }

    public Field getField(String fieldName) {
        for (int i = 0; i < fields.size(); i++) {
            if (((Field) fields.get(i)).getName().equals(fieldName)) {
                return (Field) fields.get(i);
            }
        }
        return null;
    }

    public static boolean isKey(Field f) {
        return f.getName().endsWith("PK");
    }

    /** The SQL type of the column that holds a field. */
    public static String sqlType(Class type) {
        if (type == int.class || type == Integer.class) {
            return "INTEGER";
        } else if (type == long.class || type == Long.class) {
            return "BIGINT";
        } else if (type == boolean.class || type == Boolean.class) {
            return "BOOLEAN";
        } else if (type == String.class) {
            return "VARCHAR(4096)";
        }
        return "VARBINARY(16777216)";
    }

    public static void bind(PreparedStatement ps, int index, Object value) throws SQLException {
        if (value == null) {
            ps.setNull(index, Types.NULL);
        } else if (value instanceof Integer) {
            ps.setInt(index, ((Integer) value).intValue());
        } else if (value instanceof Long) {
            ps.setLong(index, ((Long) value).longValue());
        } else if (value instanceof Boolean) {
            ps.setBoolean(index, ((Boolean) value).booleanValue());
        } else if (value instanceof String) {
            ps.setString(index, (String) value);
        } else {
            ps.setBytes(index, serialize(value));
        }
    }

    public static Object readColumn(ResultSet rs, int index, Class type, ClassLoader loader) throws SQLException {
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(rs.getInt(index));
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(rs.getLong(index));
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(rs.getBoolean(index));
        } else if (type == String.class) {
            return rs.getString(index);
        }
        byte[] bytes = rs.getBytes(index);
        return bytes == null ? null : deserialize(bytes, loader);
    }

    public static Object getField(Object row, Field f) {
        try {
            return f.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setField(Object row, Field f, Object value) {
        if (Modifier.isFinal(f.getModifiers()) || (value == null && f.getType().isPrimitive())) {
            return;
        }
        try {
            f.set(row, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object newInstance(Class cls) throws PersistenceException {
        try {
            Constructor c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (Exception e) {
            throw new PersistenceException("Cannot create " + cls.getName(), e);
        }
    }

    private static byte[] serialize(Object value) throws SQLException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject((Serializable) value);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new SQLException("Cannot serialize " + value.getClass().getName(), e);
        }
    }

    private static Object deserialize(byte[] bytes, final ClassLoader loader) throws SQLException {
        try {
            InputStream in = new ByteArrayInputStream(bytes);
            ObjectInputStream oin = new ObjectInputStream(in) {
                protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (loader != null) {
                        return Class.forName(desc.getName(), false, loader);
                    }
                    return super.resolveClass(desc);
                }
            };
            return oin.readObject();
        } catch (IOException e) {
            throw new SQLException("Cannot read stored object", e);
        } catch (ClassNotFoundException e) {
            throw new SQLException("Cannot read stored object", e);
        }
    }
}
