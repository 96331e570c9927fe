// Stand-in for the engine's multi-reference handling of SOAP encoding: the values written by reference, each with
// its id and schema type (the serialization context is one).
package com.garnetor.wasp.serialization;

import java.util.Iterator;

import org.garnetor.xml.schema.Type;

public interface MultirefHandler {

    Iterator getReferencesIterator();

    /** A value written by reference. */
    class MultirefHolder {
        public String id;
        public Object value;
        public Type schemaType;

        public MultirefHolder(String id, Object value, Type schemaType) {
            this.id = id;
            this.value = value;
            this.schemaType = schemaType;
        }
    }
}
