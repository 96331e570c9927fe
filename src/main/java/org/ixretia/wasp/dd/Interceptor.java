/*
 * Describes a package's interceptor: name, implementation class, message directions and
 * configuration.
 */
package org.ixretia.wasp.dd;

import javax.xml.namespace.QName;

/**
 * An interceptor of the package.
 */
public interface Interceptor {
    QName getName();

    String getImplementationClass();

    boolean isProcessingInMessages();

    boolean isProcessingOutMessages();

    Configuration getConfiguration();
}
