// Stand-in for the engine's XML schema model: a simple or complex type. getKind() tells which:
// SIMPLE (16, built-in), SIMPLE_RESTRICTION (19), ENUMERATION (20), SEQUENCE (35), ALL (37), CHOICE (38), ANY (39).
package org.garnetor.xml.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class Type implements RepeatableSchemaConstruct {

    public static final int SIMPLE = 16;
    public static final int SIMPLE_RESTRICTION = 19;
    public static final int ENUMERATION = 20;
    public static final int SEQUENCE = 35;
    public static final int ALL = 37;
    public static final int CHOICE = 38;
    public static final int ANY = 39;

    private final Schema schema;
    QName name;
    int kind;
    QName baseTypeName;
    final List attributes = new ArrayList();
    final List subconstructs = new ArrayList();
    final Map extensions = new HashMap();

    Type(Schema schema, QName name, int kind) {
        this.schema = schema;
        this.name = name;
        this.kind = kind;
    }

    public QName getName() {
        return name;
    }

    public ConstructType getConstructType() {
        return ConstructType.TYPE;
    }

    public int getKind() {
        return kind;
    }

    public Type getBaseType() {
        return baseTypeName == null ? null : schema.getType(baseTypeName);
    }

    public Attribute[] getAttributes() {
        return (Attribute[]) attributes.toArray(new Attribute[attributes.size()]);
    }

    public SchemaConstruct[] getSubconstructs() {
        return (SchemaConstruct[]) subconstructs.toArray(new SchemaConstruct[subconstructs.size()]);
    }

    /** Extensions by class name, such as "SimpleTypeFacetsExtension". */
    public Object getExtension(String name) {
        return extensions.get(name);
    }

    public int getMinOccurs() {
        return 1;
    }

    public int getMaxOccurs() {
        return 1;
    }

    public String toString() {
        return "type " + name + " (" + kind + ")";
    }
}
