package org.ixretia.wasp.dd;

/**
 * An XML schema the package brings.
 */
public interface Schema {
    String getNamespaceURI();

    String getSchemaLocation();
}
