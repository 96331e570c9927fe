/*
 * Provides a single shared management service that, for one endpoint named by its path, turns the
 * debug, data-throughput and performance interceptors on or off in the endpoint's runtime
 * interceptor chain. It also reads or resets the per-path records kept statically by the
 * throughput and performance interceptor classes. Each public control method checks the
 * descriptor, then dispatches on an integer operation code and throws AdminServiceException for
 * any code it does not handle. Interceptor instances are looked up by fixed names in the inherited
 * repository: the throughput and performance ones are created and registered on first enable,
 * while the debug one must already be registered. Turning debug on or off also sets the flag in
 * the binding config, and enabling it creates the debug log file if it is missing.
 */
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

public class ServiceMonitoringImpl extends MgmtService implements ServiceMonitoring {

  /**
   * The category name is taken from the Class object cached in serviceMonitoringImplClass, which
   * is loaded through classForName on first use.
   */
  private static final Category cat = Category.getCategory((ServiceMonitoringImpl.serviceMonitoringImplClass == null ? (ServiceMonitoringImpl.serviceMonitoringImplClass = classForName("com.ixretia.wasp.mgmt.ServiceMonitoringImpl")) : ServiceMonitoringImpl.serviceMonitoringImplClass).getName());

  /**
   * Created lazily by getInstance and never replaced afterwards.
   */
  private static ServiceMonitoringImpl instance;

  private ServiceMonitoringImpl() {
  }

  /**
   * Returns the instance of the ServiceMonitoringImpl
   */
  public static ServiceMonitoringImpl getInstance() {
    // Locking on the cached Class object makes concurrent first calls create exactly one instance.
    synchronized (serviceMonitoringImplClass == null ? (serviceMonitoringImplClass = classForName("com.ixretia.wasp.mgmt.ServiceMonitoringImpl")) : serviceMonitoringImplClass) {
      if (instance == null) {
        instance = new ServiceMonitoringImpl();
        return instance;
      } else {
        return instance;
      }
    }
  }

  /**
   * Enables/disables debugging for a service endpoint.
   *
   * @param serviceEndpoint   descriptor of service endpoint. Must not be null.
   * @param controlOperation operation
   * @return the debug flag of the service endpoint after the operation, false if the endpoint is unknown.
   * @throws AdminServiceException if an unknown control operation is in the parameter
   */
  public boolean debugControl(ServiceEndpoint serviceEndpoint, int controlOperation) throws AdminServiceException {
    if (serviceEndpoint == null)
      throw new AdminServiceException("Service endpoint can't be null!");
    // Code 2 enables debugging and 4 disables it. Code 32 changes nothing and only reports the
    // current flag, and 4096 clears the endpoint's debug log.
    switch (controlOperation) {
      case 2:
        setDebug(serviceEndpoint, true);
        break;
      case 4:
        setDebug(serviceEndpoint, false);
        break;
      case 32:
        break;
      case 4096:
        try {
          DebugInterceptor debug = (DebugInterceptor) interceptorRepository.getInterceptor("debugInterceptor");
          if (debug == null) {
            // Cleaning needs the registered debug interceptor, so a missing one is reported as a
            // failure rather than skipped.
            throw new AdminServiceException("Unable to clean debug log.");
          }
          debug.cleanFile(serviceEndpoint.path);
        } catch (IOException e) {
          throw new AdminServiceException("Unable to clean debug log.", e);
        }
        break;
      default:
        throw new AdminServiceException("Unknown control operation.");
    }

    // The result is read back from the administration service, so it shows the stored flag. If
    // setDebug returned early, this is still the old value; an endpoint with no info gives false.
    ServiceEndpointInfo endpointInfo = ServiceAdministrationImpl.getInstance().getServiceEndpoint(serviceEndpoint);
    if (endpointInfo != null)
      return endpointInfo.debug;
    else
      return false;
  }

  /**
   * Enables/disables data throughput logging of service endpoint(s).
   *
   * @param serviceEndpoint   descriptor of service endpoint
   * @param controlOperation operation
   * @return the recorded throughput or null.
   * @throws AdminServiceException if an unknown operation is in the parameter
   */
  public ServiceEndpointThroughputLog dataThroughputControl(ServiceEndpoint serviceEndpoint,
                                                            int controlOperation)
          throws AdminServiceException {
    org.ixretia.wasp.webservice.ServiceEndpoint endpoint = getRTServiceEndpoint(serviceEndpoint);
    if (serviceEndpoint == null)
      throw new AdminServiceException("Service endpoint can't be null!");
    if (serviceEndpoint.path == null)
      throw new AdminServiceException("Service endpoint path can't be null!");
    // Code 32 returns the current record for the path, 128 starts logging and 1024 stops it. Code
    // 8192 resets the record and leaves the interceptor chain unchanged.
    switch (controlOperation) {
      case 32:
        return DataThroughputInterceptor.getRecord(serviceEndpoint.path);
      case 128:
        try {
          // If the interceptor is already present, the call returns at once, so neither the record
          // nor the chain is touched a second time.
          if (detectInterceptor(endpoint, "dataThroughputInterceptor"))
            return null;

          DataThroughputInterceptor monitor = (DataThroughputInterceptor) interceptorRepository.getInterceptor("dataThroughputInterceptor");
          // The path's record is created before the interceptor is inserted, so the first
          // intercepted call finds a record to update.
          DataThroughputInterceptor.addRecord(serviceEndpoint.path);
          if (monitor == null) {
            // Locking on the cached Class object serializes registration of the one shared
            // interceptor instance in the repository.
            synchronized (dataThroughputInterceptorClass == null ? (dataThroughputInterceptorClass = classForName("com.ixretia.wasp.admin.interceptor.DataThroughputInterceptor")) : dataThroughputInterceptorClass) {
              interceptorRepository.addInterceptor("dataThroughputInterceptor", new DataThroughputInterceptor());
            }
            monitor = (DataThroughputInterceptor) interceptorRepository.getInterceptor("dataThroughputInterceptor");
          }
          InterceptorsImpl interceptorsImpl = (InterceptorsImpl) endpoint.getInterceptors();
          // The endpoint chain refers to the interceptor by its repository name, not by the
          // instance held in monitor.
          interceptorsImpl.addInterceptor("dataThroughputInterceptor", 3);
          return null;
        } catch (Exception e) {
          throw new AdminServiceException("Unable to get ws context for this path.");
        }
      case 1024:
        // The record is dropped before the interceptor is taken out of the chain. A failure during
        // removal therefore still leaves the record gone.
        DataThroughputInterceptor.removeRecord(serviceEndpoint.path);
        try {
          DataThroughputInterceptor dataThroughputInterceptor =
                  (DataThroughputInterceptor)
                  interceptorRepository.getInterceptor("dataThroughputInterceptor");
          endpoint.getInterceptors().remove(dataThroughputInterceptor);

          return null;
        } catch (Exception e) {
          throw new AdminServiceException(
                  "Unable to remove dataThroughputInterceptor.",
                  e);
        }
      case 8192:
        DataThroughputInterceptor.resetRecord(serviceEndpoint.path);
        return null;
      default:
        throw new AdminServiceException("Unknown control operation.");
    }
  }

  /**
   * Enables/disables performance logging of service endpoint(s).
   *
   * @param serviceEndpoint   descriptor of service endpoint
   * @param controlOperation operation
   * @return the recorded performance or null.
   * @throws AdminServiceException if an unknown operation is in the parameter
   */
  public ServiceEndpointPerformanceLog performanceControl(ServiceEndpoint serviceEndpoint,
                                                          int controlOperation)
          throws AdminServiceException {
    if (serviceEndpoint == null)
      throw new AdminServiceException("Service endpoint can't be null!");
    if (serviceEndpoint.path == null)
      throw new AdminServiceException("Service endpoint path can't be null!");

    // Unlike dataThroughputControl, both descriptor checks run before the runtime endpoint is
    // looked up.
    org.ixretia.wasp.webservice.ServiceEndpoint endpoint = getRTServiceEndpoint(serviceEndpoint);

    // Uses the same operation codes, with the same meanings, as dataThroughputControl, applied to
    // the performance interceptor and its records.
    switch (controlOperation) {
      case 32:
        return PerformanceInterceptor.getRecord(serviceEndpoint.path);
      case 128:
        try {
          if (detectInterceptor(endpoint, "performanceInterceptor"))
            return null;
          PerformanceInterceptor performancer =
                  (PerformanceInterceptor)
                    interceptorRepository.getInterceptor("performanceInterceptor");
          // As with throughput, the record for the path exists before the interceptor joins the
          // chain.
          PerformanceInterceptor.addRecord(serviceEndpoint.path);

          if (performancer == null) {
            synchronized (performanceInterceptorClass == null ? (performanceInterceptorClass = classForName("com.ixretia.wasp.admin.interceptor.PerformanceInterceptor")) : performanceInterceptorClass) {
              interceptorRepository.addInterceptor("performanceInterceptor", new PerformanceInterceptor());
            }
            performancer = (PerformanceInterceptor) interceptorRepository.getInterceptor("performanceInterceptor");
          }
          InterceptorsImpl interceptorsImpl = (InterceptorsImpl) endpoint.getInterceptors();
          interceptorsImpl.addInterceptor("performanceInterceptor", 3);
          return null;
        } catch (Exception e) {
          throw new AdminServiceException("Unable to insert performanceInterceptor.", e);
        }
      case 1024:
        PerformanceInterceptor.removeRecord(serviceEndpoint.path);
        try {
          PerformanceInterceptor performancer =
                  (PerformanceInterceptor)
                  interceptorRepository.getInterceptor("performanceInterceptor");
          endpoint.getInterceptors().remove(performancer);
          return null;
        } catch (Exception e) {
          throw new AdminServiceException("Unable to remove performanceInterceptor.", e);
        }
      case 8192:
        PerformanceInterceptor.resetRecord(serviceEndpoint.path);
        return null;
      default:
        throw new AdminServiceException("Unknown control operation.");
    }
  }

  private void setDebug(ServiceEndpoint serviceEndpoint, boolean debug) throws AdminServiceException {
    if (serviceEndpoint == null) {
      throw new AdminServiceException("Service endpoint descriptor can't be null!");
    }
    if (serviceEndpoint.path == null) {
      throw new AdminServiceException("Service endpoint descriptor name can't be null!");
    }
    // update debug flags of service endpoint config
    ServiceBindingConfig serviceEndpointConfig = null;

// turn debugging
    DebugInterceptor debugInterceptor =
            (DebugInterceptor)
                    interceptorRepository.getInterceptor("debugInterceptor");
    // When no debug interceptor is registered, the method only logs a warning. The chain and the
    // config flag stay unchanged and no exception reaches debugControl.
    if (debugInterceptor == null) {
      cat.warn("Can't enable debugging for the service " + serviceEndpoint);
      return;
    }

    org.ixretia.wasp.webservice.ServiceEndpoint endpoint = getRTServiceEndpoint(serviceEndpoint);

    // Enabling inserts the interceptor by its repository name, while disabling removes the
    // registered instance itself.
    if (debug) {
      InterceptorsImpl interceptors = (InterceptorsImpl) endpoint.getInterceptors();
      interceptors.addInterceptor ("debugInterceptor", 3);
    } else {
      endpoint.getInterceptors().remove(debugInterceptor);
    }

// get config
    if (serviceEndpoint.transportMethod == 2) {
      serviceEndpointConfig = (ServiceBindingConfig) getPostServiceEndpointConfig(serviceEndpoint);
    } else {
      serviceEndpointConfig = (ServiceBindingConfig) getGetServiceEndpointConfig(serviceEndpoint);
    }

// change flag in the config
    if (serviceEndpointConfig != null) {
      serviceEndpointConfig.setDebug(debug);
    }

    if (debug) {
      // The log location is resolved from the runtime endpoint's path; a null URL means there is
      // no file to prepare.
      String fileURL = debugInterceptor.getFileUrl(endpoint.getPath());
      if (fileURL == null)
        return;

      try {
        // Only the URL's path part becomes the file name. Both a malformed URL and a failed create
        // are IOExceptions, so they are logged and debugging stays enabled.
        File f = new File(new URL(fileURL).getPath());
        if (!f.exists()) {
          f.createNewFile();
        }
      } catch (IOException e) {
        cat.error("Unable to create debug file.", e);
      }
    }
  }

  /**
   * These cache the Class objects loaded by classForName and also serve as lock monitors. Each is
   * filled on first use because none has an initializer.
   */
  static Class serviceMonitoringImplClass;
  static Class dataThroughputInterceptorClass;
  static Class performanceInterceptorClass;

  /**
   * ClassNotFoundException is turned into the unchecked NoClassDefFoundError, so the lookup can
   * sit inside static initializers and expressions.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
