// Stand-in for the engine's XML schema model: an element declaration (global or local, or a ref to one).
package org.garnetor.xml.schema;

import javax.xml.namespace.QName;

public class Member implements RepeatableSchemaConstruct {

    private final Schema schema;
    QName name;
    QName typeName;
    Type type;
    QName ref;
    int minOccurs = 1;
    int maxOccurs = 1;
    boolean nillable;

    Member(Schema schema, QName name) {
        this.schema = schema;
        this.name = name;
    }

    /** A local element of the given type (the member a serializer writes). */
    public Member(QName name, Type type) {
        this((Schema) null, name);
        this.type = type;
    }

    /** A local element of the given type that may be nil (xsi:nil="true"). */
    public Member(QName name, Type type, boolean nillable) {
        this(name, type);
        this.nillable = nillable;
    }

    public Schema getSchema() {
        return schema;
    }

    public QName getName() {
        return name;
    }

    public ConstructType getConstructType() {
        return ConstructType.MEMBER;
    }

    /** The anonymous type, else the named one looked up in the schema. */
    public Type getType() {
        if (type == null && typeName != null) {
            type = schema.getType(typeName);
        }
        return type;
    }

    /** The name of the global element this one refers to, or null. */
    public QName getRef() {
        return ref;
    }

    public int getMinOccurs() {
        return minOccurs;
    }

    public int getMaxOccurs() {
        return maxOccurs;
    }

    public String toString() {
        return "element " + (name != null ? name : ref);
    }
}
