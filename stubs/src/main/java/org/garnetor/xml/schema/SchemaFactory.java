// Stand-in for the engine's XML schema model: makes schema parsers.
package org.garnetor.xml.schema;

public class SchemaFactory {

    public SchemaParser newSchemaParser() {
        return new SchemaParser();
    }
}
