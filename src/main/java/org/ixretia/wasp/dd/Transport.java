package org.ixretia.wasp.dd;

import javax.xml.namespace.QName;

/**
 * A transport of the package.
 */
public interface Transport {
    QName getName();

    String getImplementationClass();

    String getScheme();

    Configuration getConfiguration();
}
