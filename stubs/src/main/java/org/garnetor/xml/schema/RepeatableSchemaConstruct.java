// Stand-in for the engine's XML schema model: a construct with minOccurs/maxOccurs (-1 is unbounded).
package org.garnetor.xml.schema;

public interface RepeatableSchemaConstruct extends SchemaConstruct {

    int getMinOccurs();

    int getMaxOccurs();
}
