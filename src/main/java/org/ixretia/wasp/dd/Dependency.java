package org.ixretia.wasp.dd;

import java.net.URL;

import javax.xml.namespace.QName;

/**
 * A package this one needs.
 */
public interface Dependency {
    /** The needed package (its target namespace and name). */
    QName getReferredName();

    DeploymentDescriptor.Version getRequiredVersion();

    URL getLocation();
}
