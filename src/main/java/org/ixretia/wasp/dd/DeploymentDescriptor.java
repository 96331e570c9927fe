package org.ixretia.wasp.dd;

import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * The deployment descriptor of a service package (its WASP-INF/package.xml). The maps hold the package's parts by
 * their names.
 */
public interface DeploymentDescriptor {
    String getName();

    String getTargetNamespace();

    /** Where the descriptor was read from (ends with WASP-INF/package.xml). */
    String getLocation();

    Version getVersion();

    boolean isLibrary();

    boolean isClientPackage();

    URL getLicense();

    Documentation getDocumentation();

    Packager getPackager();

    /** The packages this one needs ({@link Dependency}). */
    Collection getDependencies();

    /** The package's service instances by name ({@link ServiceInstance}). */
    Map getServiceInstances();

    /** {@link ServiceEndpoint}s by name. */
    Map getServiceEndpoints();

    /** {@link ServiceClient}s. */
    Collection getServiceClients();

    /** {@link Module}s by name. */
    Map getModules();

    /** {@link Interceptor}s by name. */
    Map getInterceptors();

    /** {@link Processing}s by name. */
    Map getProcessings();

    /** {@link Serialization}s by name. */
    Map getSerializations();

    /** {@link FaultSerialization}s by name. */
    Map getFaultSerializations();

    /** {@link HeaderProcessor}s by name. */
    Map getHeaderProcessors();

    /** {@link Transport}s by name. */
    Map getTransports();

    /** {@link TypeMapping}s by name. */
    Map getTypeMappings();

    Configuration getConfiguration();

    /** The package's version. */
    interface Version {
        String getVersionString();
    }
}
