package org.ixretia.wasp.dd;

import javax.xml.namespace.QName;

/**
 * A server module of the package.
 */
public interface Module {
    QName getName();

    String getImplementationClass();

    Configuration getConfiguration();
}
