// Stand-in for the engine's XML schema model: an attribute declaration (or a ref to a global one).
package org.garnetor.xml.schema;

import javax.xml.namespace.QName;

public class Attribute implements SchemaConstruct {

    private final Schema schema;
    QName name;
    QName typeName;
    Type type;
    QName ref;

    Attribute(Schema schema, QName name) {
        this.schema = schema;
        this.name = name;
    }

    public Schema getSchema() {
        return schema;
    }

    public QName getName() {
        return name;
    }

    public ConstructType getConstructType() {
        return ConstructType.ATTRIBUTE;
    }

    public Type getType() {
        if (type == null && typeName != null) {
            type = schema.getType(typeName);
        }
        return type;
    }

    public QName getRef() {
        return ref;
    }
}
