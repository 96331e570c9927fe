// Stand-in for the engine's XML schema model: a facet of a simple type restriction.
package org.garnetor.xml.schema;

public class Facet {

    private final String value;

    public Facet(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** An xsd:enumeration facet. */
    public static class Enumeration extends Facet {
        public Enumeration(String value) {
            super(value);
        }
    }
}
