package org.ixretia.wasp.mgmt;

import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.admin.ServiceEndpointPerformanceLog;
import org.ixretia.wasp.admin.ServiceEndpointThroughputLog;

/**
 * Monitoring of service endpoints. Operation codes: 2 enable and 4 disable debugging, 32 read,
 * 128 enable and 1024 disable a monitor, 4096 clean the debug log, 8192 reset a monitor's record.
 */
public interface ServiceMonitoring {

    boolean debugControl(ServiceEndpoint serviceEndpoint, int controlOperation) throws AdminServiceException;

    ServiceEndpointThroughputLog dataThroughputControl(ServiceEndpoint serviceEndpoint, int controlOperation)
            throws AdminServiceException;

    ServiceEndpointPerformanceLog performanceControl(ServiceEndpoint serviceEndpoint, int controlOperation)
            throws AdminServiceException;
}
