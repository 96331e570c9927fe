package com.ixretia.wasp.mgmt;

import com.garnetor.debug.Category;
import com.garnetor.wasp.interceptor.DebugInterceptor;
import com.garnetor.wasp.server.config.ServiceBindingConfig;
import com.ixretia.wasp.admin.interceptor.DataThroughputInterceptor;
import com.ixretia.wasp.admin.interceptor.PerformanceInterceptor;
import com.ixretia.wasp.webservice.InterceptorsImpl;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.admin.ServiceEndpointInfo;
import org.ixretia.wasp.admin.ServiceEndpointPerformanceLog;
import org.ixretia.wasp.admin.ServiceEndpointThroughputLog;
import org.ixretia.wasp.mgmt.ServiceMonitoring;

/**
 * Process-wide singleton that switches the debug, data throughput and performance interceptors per
 * endpoint path and reads back their records.
 */
public class ServiceMonitoringImpl extends MgmtService implements ServiceMonitoring {

    private static final Category cat = Category.getCategory(ServiceMonitoringImpl.class.getName());
    private static ServiceMonitoringImpl instance;

    private ServiceMonitoringImpl() {
    }

    public static ServiceMonitoringImpl getInstance() {
        synchronized (ServiceMonitoringImpl.class) {
            if (instance == null) {
                instance = new ServiceMonitoringImpl();
            }
            return instance;
        }
    }

    /**
     * Manages service endpoint debugging.
     * @param serviceEndpoint service endpoint descriptor
     * @param controlOperation code of operation to be performed
     * @return current debug property state
     * @see ServiceMonitoring for list of operations codes
     */
    @Override
    public boolean debugControl(ServiceEndpoint serviceEndpoint, int controlOperation) throws AdminServiceException {

        if (serviceEndpoint == null) {
            throw new AdminServiceException("Service endpoint can't be null!");
        }

        // performing requested operation
        switch(controlOperation) {
            // 2 and 4 turn debugging on and off, 32 only reads, and 4096 clears the endpoint's
            // debug log. Every accepted code ends by reporting the current debug flag.
            case 2:
                setDebug(serviceEndpoint, true);
                break;
            case 4:
                setDebug(serviceEndpoint, false);
                break;
            case 32:
                // nothing to do
                break;
            case 4096:
                try {
                    DebugInterceptor debug = (DebugInterceptor) interceptorRepository.getInterceptor("debugInterceptor");
                    if (debug == null) {
                        throw new AdminServiceException("Unable to clean debug log.");
                    }
                    // remove old file
                    debug.cleanFile(serviceEndpoint.path);
                } catch (IOException e) {
                    throw new AdminServiceException("Unable to clean debug log.", e);
                }
                break;
            default:
                throw new AdminServiceException("Unknown control operation.");
        }

        // getting current state of debugging
        ServiceEndpointInfo endpointInfo = ServiceAdministrationImpl.getInstance().getServiceEndpoint(serviceEndpoint);
        // An endpoint that is not found in the runtime also yields false, so callers cannot tell
        // it apart from debugging being off.
        if (endpointInfo != null) {
            return endpointInfo.debug;
        }

        return false;
    }

    /**
     * Manages throiughput monitoring of service endpoint.
     * @param serviceEndpoint service endpoind descriptor
     * @param controlOperation code of operation to be performed
     * @return throughput data stored since last reset
     * @see ServiceMonitoring for list of operations codes
     */
    @Override
    public ServiceEndpointThroughputLog dataThroughputControl(ServiceEndpoint serviceEndpoint, int controlOperation) throws AdminServiceException {
        org.ixretia.wasp.webservice.ServiceEndpoint endpoint = getRTServiceEndpoint(serviceEndpoint);
        if (serviceEndpoint == null) {
            throw new AdminServiceException("Service endpoint can't be null!");
        }

        if (serviceEndpoint.path == null) {
            throw new AdminServiceException("Service endpoint path can't be null!");
        }

        // performing requested operation
        switch(controlOperation) {
            // 32 returns the path's record, 128 installs the interceptor, 1024 removes it, and
            // 8192 resets the record. Every code except 32 returns null.
            case 32:
                return DataThroughputInterceptor.getRecord(serviceEndpoint.path);

            case 128:

                try {
                    // If the interceptor is already in the chain, enabling again is a no-op:
                    // neither the record nor the chain is touched.
                    if (detectInterceptor(endpoint, "dataThroughputInterceptor")) {
                        break;
                    }

                    // add interceptor
                    interceptorRepository.addInterceptorIfNotExists("dataThroughputInterceptor", DataThroughputInterceptor.class);
                    // add data throughput record associated with specified path
                    DataThroughputInterceptor.addRecord(serviceEndpoint.path);

                    // The chain entry is added by name last, after the repository holds the
                    // interceptor and the path has a record.
                    InterceptorsImpl interceptorsImpl = (InterceptorsImpl) endpoint.getInterceptors();
                    interceptorsImpl.addInterceptor("dataThroughputInterceptor", 3);
                } catch (Exception e) {
                    // A failure in any of these steps surfaces as a single AdminServiceException.
                    throw new AdminServiceException("Unable to get ws context for this path.");
                }


                break;
            // The record is removed before the chain entry. If removing from the chain then fails,
            // the record is already gone.
            case 1024:
                // remove data throughput record associated with specified path
                DataThroughputInterceptor.removeRecord(serviceEndpoint.path);

                // remove interceptor
                try {
                    DataThroughputInterceptor dataThroughputInterceptor = (DataThroughputInterceptor) (interceptorRepository.getInterceptor("dataThroughputInterceptor"));
                    endpoint.getInterceptors().remove(dataThroughputInterceptor);
                } catch (Exception e) {
                    throw new AdminServiceException("Unable to remove dataThroughputInterceptor.", e);
                }
                break;
            case 8192:
                DataThroughputInterceptor.resetRecord(serviceEndpoint.path);
                break;
            default:
                throw new AdminServiceException("Unknown control operation.");
        }

        return null;
    }

    /**
     * Manages performance monitoring of service endpoint.
     * @param serviceEndpoint service endpoind descriptor
     * @param controlOperation code of operation to be performed
     * @return performance data stored since last reset
     * @see ServiceMonitoring for list of operations codes
     */
    @Override
    public ServiceEndpointPerformanceLog performanceControl(ServiceEndpoint serviceEndpoint, int controlOperation) throws AdminServiceException {
        if (serviceEndpoint == null) {
            throw new AdminServiceException("Service endpoint can't be null!");
        }

        if (serviceEndpoint.path == null) {
            throw new AdminServiceException("Service endpoint path can't be null!");
        }

        org.ixretia.wasp.webservice.ServiceEndpoint endpoint = getRTServiceEndpoint(serviceEndpoint);

        // performing requested operation
        switch(controlOperation) {
            case 32:
                return PerformanceInterceptor.getRecord(serviceEndpoint.path);

            case 128:

                try {
                    // Same scheme as data throughput: an interceptor already in the chain leaves
                    // everything untouched.
                    if (detectInterceptor(endpoint, "performanceInterceptor")) {
                        break;
                    }
                    // add interceptor
                    interceptorRepository.addInterceptorIfNotExists("performanceInterceptor", PerformanceInterceptor.class);
                    // add performance record associated with specified path
                    PerformanceInterceptor.addRecord(serviceEndpoint.path);

                    // Added to the chain only after the repository entry and the path's record
                    // exist.
                    InterceptorsImpl interceptorsImpl = (InterceptorsImpl) endpoint.getInterceptors();
                    interceptorsImpl.addInterceptor("performanceInterceptor", 3);
                } catch (Exception e) {
                    throw new AdminServiceException("Unable to insert performanceInterceptor.", e);
                }
                break;

            // The record is dropped first, so a failure while removing the interceptor still
            // leaves the path without a record.
            case 1024:

                // remove performance record associated with specified path
                PerformanceInterceptor.removeRecord(serviceEndpoint.path);
                // remove interceptor
                try {
                    PerformanceInterceptor performancer = (PerformanceInterceptor) (interceptorRepository.getInterceptor("performanceInterceptor"));
                    endpoint.getInterceptors().remove(performancer);
                } catch (Exception e) {
                    throw new AdminServiceException("Unable to remove performanceInterceptor.", e);
                }
                break;
            case 8192:
                PerformanceInterceptor.resetRecord(serviceEndpoint.path);
                break;
            default:
                throw new AdminServiceException("Unknown control operation.");
        }

        return null;
    }



    /**
     * Adds/Removes debugging interceptor
     * @param serviceEndpoint service endpoind descriptor
     * @param debug if true then insert interceptor otherwise remove if they are considered to be configured by WASP Admin
     */
    private void setDebug(ServiceEndpoint serviceEndpoint, boolean debug) throws AdminServiceException {
        if (serviceEndpoint == null)
            throw new AdminServiceException("Service endpoint descriptor can't be null!");

        if (serviceEndpoint.path == null)
            throw new AdminServiceException("Service endpoint descriptor name can't be null!");

        ServiceBindingConfig serviceEndpointConfig = null;

        // add/remove debug interceptor
        DebugInterceptor debugInterceptor = (DebugInterceptor) interceptorRepository.getInterceptor("debugInterceptor");
        // Without a registered debug interceptor, this only logs a warning and returns normally,
        // so debugControl still reports the current flag.
        if (debugInterceptor == null) {
            cat.warn("Can't enable debugging for the service " + serviceEndpoint);
            return;
        }

        // get runtime service endpoint
        org.ixretia.wasp.webservice.ServiceEndpoint endpoint = getRTServiceEndpoint(serviceEndpoint);
        // Changes the live chain first; the persistent binding configuration is updated
        // afterwards.
        if (debug) {
            InterceptorsImpl interceptors = (InterceptorsImpl) endpoint.getInterceptors();
            interceptors.addInterceptor("debugInterceptor", 3);
        } else {
            endpoint.getInterceptors().remove(debugInterceptor);
        }

        // modify service endpoint configuration
        if (serviceEndpoint.transportMethod == 2) {
            serviceEndpointConfig = getPostServiceEndpointConfig(serviceEndpoint);
        } else {
            serviceEndpointConfig = getGetServiceEndpointConfig(serviceEndpoint);
        }
        if (serviceEndpointConfig != null) {
            serviceEndpointConfig.setDebug(debug); // to be persistent - disappears with restart otherwise
        }

        // if debugging is turned on and there is no debug file then create it
        if(debug) {
            // Only when enabling: make sure a log file exists at the path of the interceptor's
            // URL. A null URL skips this, and a failure to create the file is only logged, so
            // debugging stays on.
            String fileURL = debugInterceptor.getFileUrl(endpoint.getPath());
            if (fileURL == null) {
                return;
            }

            // creating file
            try {
                File f = new File(new URL(fileURL).getPath());
                if (!f.exists()) {
		    f.createNewFile();
                }
            } catch (IOException e) {
                cat.error("Unable to create debug file.", e);
            }
        }
    }
}
