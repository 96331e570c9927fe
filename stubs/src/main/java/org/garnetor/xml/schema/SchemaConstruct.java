// Stand-in for the engine's XML schema model (org.garnetor.xml.schema): a named construct of a schema.
package org.garnetor.xml.schema;

import javax.xml.namespace.QName;

public interface SchemaConstruct extends org.garnetor.wasp.serialization.SchemaContext.SchemaConstruct {

    QName getName();

    ConstructType getConstructType();

    /** The kinds of constructs the model holds. */
    final class ConstructType {
        public static final ConstructType TYPE = new ConstructType("type");
        public static final ConstructType MEMBER = new ConstructType("member");
        public static final ConstructType ATTRIBUTE = new ConstructType("attribute");

        private final String name;

        private ConstructType(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }
}
