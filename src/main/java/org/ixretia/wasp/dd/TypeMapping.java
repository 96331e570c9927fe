package org.ixretia.wasp.dd;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * The mapping of schema types to the types of a language.
 */
public interface TypeMapping {
    String getLanguage();

    /** {@link TypeMap}s. */
    List getMaps();

    /** One schema type and the type it maps to. */
    interface TypeMap {
        QName getSchemaType();

        String getMapsTo();
    }
}
