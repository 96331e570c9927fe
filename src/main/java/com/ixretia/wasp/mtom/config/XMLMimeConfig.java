package com.ixretia.wasp.mtom.config;

/**
 * The xmlmime settings: which attributes (namespace and local names) describe the content type of
 * binary data (description attribute) and which list the expected content types (annotation attribute).
 */
public interface XMLMimeConfig {

    Resolve[] getResolve();

    interface Resolve {

        String getNamespace();

        String getDescriptionAttribute();

        String getAnnotationAttribute();
    }
}
