// Stand-in for the engine's XML schema model: a schema that can't be read or resolved.
package org.garnetor.xml.schema;

public class SchemaException extends Exception {

    public SchemaException(String message) {
        super(message);
    }
}
