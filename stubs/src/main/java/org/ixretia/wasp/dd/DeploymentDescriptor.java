// Stand-in for the server core's deployment descriptor of a service package (package-level data).
package org.ixretia.wasp.dd;

import java.util.Map;

public interface DeploymentDescriptor {
    String getName();

    String getTargetNamespace();

    /** The package's service instances by name. */
    Map getServiceInstances();
}
