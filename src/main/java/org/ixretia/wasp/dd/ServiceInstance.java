package org.ixretia.wasp.dd;

import javax.xml.namespace.QName;

/**
 * A service instance of the package: its implementation class and how instances are kept.
 */
public interface ServiceInstance {
    QName getName();

    String getImplementationClass();

    /** Time to live of an instance (ms), or null. */
    Long getTTL();

    Integer getMaxInstances();

    boolean isPreload();

    Documentation getDocumentation();

    Configuration getConfiguration();
}
