/*
 * Defines the remote contract for administering published service instances and endpoints. It
 * lists them, changes instance state, and manages endpoint interceptors, message size limits, IP
 * filters and polymorphism. Control methods take one of the operation codes from the interface
 * comment. Every method can fail with AdminServiceException.
 */
package org.ixretia.wasp.mgmt;

import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.InterceptorInfo;
import org.ixretia.wasp.admin.IpFilterInfo;
import org.ixretia.wasp.admin.IpFilterRule;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.admin.ServiceEndpointInfo;
import org.ixretia.wasp.admin.ServiceInstance;
import org.ixretia.wasp.admin.ServiceInstanceInfo;
import org.ixretia.wasp.admin.Version;

/**
 * Administration of the published service instances and endpoints. Operation codes: 2 enable, 4 disable,
 * 8 start, 16 stop, 32 read, 64 list the available interceptors, 128 add, 256 remove (interceptors,
 * limits, filters).
 */
public interface ServiceAdministration {

    Version getServerVersion() throws AdminServiceException;

    ServiceInstanceInfo[] getServiceInstances() throws AdminServiceException;

    ServiceInstanceInfo getServiceInstance(ServiceInstance serviceInstance) throws AdminServiceException;

    /**
     * controlOperation takes 2, 4, 8 or 16; the four methods below each name one of these actions
     * directly.
     */
    int serviceInstanceStateControl(ServiceInstance serviceInstance, int controlOperation) throws AdminServiceException;

    void enableServiceInstance(ServiceInstance serviceInstance) throws AdminServiceException;

    void disableServiceInstance(ServiceInstance serviceInstance) throws AdminServiceException;

    void startServiceInstance(ServiceInstance serviceInstance) throws AdminServiceException;

    void stopServiceInstance(ServiceInstance serviceInstance) throws AdminServiceException;

    ServiceEndpointInfo[] getServiceInstanceEndpoints(ServiceInstance serviceInstance) throws AdminServiceException;

    /**
     * Batch form of getServiceInstanceEndpoints over several instances in one call.
     */
    ServiceEndpointInfo[] getServiceInstancesEndpoints(ServiceInstance[] serviceInstances) throws AdminServiceException;

    ServiceEndpointInfo getServiceEndpoint(ServiceEndpoint serviceEndpoint) throws AdminServiceException;

    /**
     * Looked up by the endpoint's published path string rather than by an endpoint object.
     */
    String[] getEndpointOperations(String endpointPath) throws AdminServiceException;

    /**
     * Code 64 lists the available interceptors, and 128 or 256 add or remove the one described by
     * interceptorInfo.
     */
    InterceptorInfo[] interceptorControl(ServiceEndpoint serviceEndpoint, int controlOperation,
            InterceptorInfo interceptorInfo) throws AdminServiceException;

    /**
     * Codes 128 and 256 add and remove the size limit, and 32 reads it.
     */
    int messageSizeInterceptorControl(ServiceEndpoint serviceEndpoint, int controlOperation, int maxMessageLength)
            throws AdminServiceException;

    IpFilterInfo ipFilterInterceptorControl(ServiceEndpoint serviceEndpoint, int controlOperation,
            boolean allowedByDefault, IpFilterRule[] ipFilterRules) throws AdminServiceException;

    /**
     * Fully qualified because a bare Package would resolve to java.lang.Package, which every file
     * imports implicitly.
     */
    org.ixretia.wasp.admin.Package getPackage(ServiceInstance serviceInstance) throws AdminServiceException;

    boolean polymorphismControl(ServiceEndpoint serviceEndpoint, int controlOperation) throws AdminServiceException;
}
