package org.ixretia.wasp.admin.security;

import com.ixretia.wasp.dd.DescriptorConverter;

import org.ixretia.wasp.admin.Package;
import org.ixretia.wasp.dd.ServiceEndpoint;
import org.ixretia.wasp.dd.ServiceInstance;

/**
 * The names that the permissions of packages, service instances, endpoints and methods are granted on: a package
 * and an instance by their encoded names ("context/{namespace}name"), an endpoint by the path it is published at
 * ("/context/path"), a method by its operation name (what the authorization mediator checks).
 */
public class PermissionHelper {
    public static String getPackageId(Package pckg) {
        return DescriptorConverter.encodeName(pckg.context, pckg.targetNamespace, pckg.name);
    }

    public static String getServiceInstanceId(String packageContext, ServiceInstance serviceInstance) {
        return DescriptorConverter.encodeName(packageContext, serviceInstance.getName().getNamespaceURI(),
                serviceInstance.getName().getLocalPart());
    }

    public static String getServiceEndpointId(String packageContext, ServiceEndpoint serviceEndpoint) {
        return ("/" + (packageContext == null ? "" : packageContext) + "/" + serviceEndpoint.getPath()).replaceAll("/+", "/");
    }

    public static String getMethodId(String namespaceURI, String localPart) {
        return localPart;
    }
}
