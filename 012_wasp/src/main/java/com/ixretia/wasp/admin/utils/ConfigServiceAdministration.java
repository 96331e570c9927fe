/*
 * Answers administration queries about service instances and endpoints by reading and changing
 * entries held by an IConfigurator. Service instances are ServiceInstance top entries, named by a
 * key that DescriptorConverter builds from context, target namespace and name. Endpoints are
 * ServiceBinding entries and GetServiceBinding entries, the latter marked with transport method 4,
 * and each belongs to the instance whose key equals its service class reference. Entries are
 * narrowed to their config classes, which are loaded by name on first use and cached in static
 * fields. Lifecycle, interceptor, package and operation queries throw AdminServiceException as
 * unsupported.
 */
package com.ixretia.wasp.admin.utils;

import com.garnetor.wasp.server.config.ServiceBindingConfig;
import com.garnetor.wasp.server.config.ServiceInstanceConfig;
import com.ixretia.wasp.dd.DescriptorConverter;

import java.util.HashMap;

import org.garnetor.config.Configurable;
import org.garnetor.config.IConfigurator;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.InterceptorInfo;
import org.ixretia.wasp.admin.IpFilterInfo;
import org.ixretia.wasp.admin.IpFilterRule;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.admin.ServiceEndpointInfo;
import org.ixretia.wasp.admin.ServiceInstance;
import org.ixretia.wasp.admin.ServiceInstanceInfo;
import org.ixretia.wasp.admin.Version;
import org.ixretia.wasp.mgmt.ServiceAdministration;

public class ConfigServiceAdministration implements ServiceAdministration
{
   private static final String SERVICE_INSTANCE = "ServiceInstance";
   private static final String POST_SERVICE_ENDPOINT = "ServiceBinding";
   /**
    * Category of endpoints reached by GET; getServiceEndpoint and polymorphismControl look here
    * when an endpoint carries transport method 4.
    */
   private static final String GET_SERVICE_ENDPOINT = "GetServiceBinding";

   /**
    * Constant true, so both endpoint listings always append GetServiceBinding matches after the
    * ServiceBinding ones.
    */
   private static final boolean CHECK_GET_SERVICE_ENDPOINTS = true;

   private IConfigurator configurator;

   public ConfigServiceAdministration(IConfigurator configurator)
   {
      this.configurator = configurator;
   }

   /**
    * Builds the key used both to look up a ServiceInstance entry and to compare against a
    * binding's getServiceClassRef(); instances with equal context, namespace and name give the
    * same key.
    */
   private static String encodeServiceInstance(ServiceInstance serviceInstance)
   {
      return DescriptorConverter.encodeName(serviceInstance.context,
            serviceInstance.targetNamespace,
            serviceInstance.name);
   }

   /**
    * Made from fixed strings plus the JVM and OS details held in org.ixretia.wasp.Version; nothing
    * is read from the configurator.
    */
   public Version getServerVersion()
   {
      return new Version("WASP","Ixretia Server for Java", "SSJ-6.5.2-20060418-2005" /* buildSignature */,
         "6.5.2", "6.5.2" /* compatibilityVersion */,
         org.ixretia.wasp.Version.javaVersion, org.ixretia.wasp.Version.osName,
         org.ixretia.wasp.Version.osVersion);
   }

   public ServiceInstanceInfo[] getServiceInstances() throws AdminServiceException
   {
      Configurable[] sis = configurator.getTopEntries(SERVICE_INSTANCE);
      // Sized for every top entry, since it is not known in advance how many will narrow; the
      // unused tail is trimmed below.
      ServiceInstanceInfo[] toRet = new ServiceInstanceInfo[sis.length];
      int realCnt = 0;
      DescriptorConverter.NameHolder holder = new DescriptorConverter.NameHolder();
      ServiceInstanceConfig sc;
      ServiceInstanceInfo sii;

      for (int i=0; i<sis.length; i++)
      {
         // Entries that do not narrow to the config class give null and are skipped; the class
         // object is loaded by name the first time and cached in the static field after that.
         sc = (ServiceInstanceConfig)(sis[i].narrow(serviceInstanceConfigClass == null?
            (serviceInstanceConfigClass = classForName("com.garnetor.wasp.server.config.ServiceInstanceConfig")):
            serviceInstanceConfigClass));
         if (sc != null)
         {
            // The one holder is reused for every entry; its fields are copied into a new
            // ServiceInstance before the next decode overwrites them.
            DescriptorConverter.decodeName(sc.getName(), holder);
            // Only the decoded name is reported; both numeric fields of the info are always 0
            // here.
            sii = new ServiceInstanceInfo(
                  new ServiceInstance(holder.context, holder.targetNamespace, holder.name),
                  0,
                  0);
            toRet[realCnt] = sii;
            realCnt++;
         }
      }

      // cut
      if (realCnt != toRet.length)
      {
         // E.g. 5 entries of which 3 narrow gives a copy of length 3; when all narrow, the
         // original array is returned unchanged.
         ServiceInstanceInfo[] newToRet = new ServiceInstanceInfo[realCnt];
         System.arraycopy(toRet, 0, newToRet, 0, realCnt);
         toRet = newToRet;
      }
      return toRet;
   }

   public ServiceInstanceInfo getServiceInstance(ServiceInstance serviceInstance) throws AdminServiceException
   {
      // Both checks run before encoding, because encodeServiceInstance reads the name along with
      // context and namespace.
      if (serviceInstance == null)
      {
         throw new AdminServiceException("Service instance descriptor can't be null!");
      }
      if (serviceInstance.name == null)
      {
         throw new AdminServiceException("Service instance name can't be null!");
      }
      ServiceInstanceConfig sc = (ServiceInstanceConfig)configurator.getConfigurable(SERVICE_INSTANCE,
            encodeServiceInstance(serviceInstance));
      // An unknown instance yields null rather than an exception, unlike getServiceEndpoint.
      if (sc == null)
      {
         return null;
      }
      return new ServiceInstanceInfo(serviceInstance,
            0,
            0);
   }

   public int serviceInstanceStateControl(ServiceInstance serviceInstance, int controlOperation)
         throws AdminServiceException
   {
      throw new AdminServiceException("serviceInstanceStateControl method is unsupported");
   }

   public void enableServiceInstance(ServiceInstance serviceInstance) throws AdminServiceException
   {
      if (serviceInstance == null)
      {
         throw new AdminServiceException("Service instance descriptor can't be null!");
      }
      if (serviceInstance.name == null)
      {
         throw new AdminServiceException("Service instance name can't be null!");
      }
      ServiceInstanceConfig sc = (ServiceInstanceConfig)configurator.getConfigurable(SERVICE_INSTANCE,
            encodeServiceInstance(serviceInstance));
      // An unknown instance is ignored without an exception, so the caller cannot tell it from a
      // successful enable.
      if (sc == null)
      {
         return;
      }
      // Changes only the configuration entry; no instance is started or stopped here.
      sc.setDisabled(false);
   }

   public void disableServiceInstance(ServiceInstance serviceInstance) throws AdminServiceException
   {
      if (serviceInstance == null)
      {
         throw new AdminServiceException("Service instance descriptor can't be null!");
      }
      if (serviceInstance.name == null)
      {
         throw new AdminServiceException("Service instance name can't be null!");
      }
      ServiceInstanceConfig sc = (ServiceInstanceConfig)configurator.getConfigurable(SERVICE_INSTANCE,
            encodeServiceInstance(serviceInstance));
      // As in enableServiceInstance, a missing entry is silently ignored.
      if (sc == null)
      {
         return;
      }
      sc.setDisabled(true);
   }

   public void startServiceInstance(ServiceInstance serviceInstance) throws AdminServiceException
   {
      throw new AdminServiceException("startServiceInstance method is unsupported");
   }

   public void stopServiceInstance(ServiceInstance serviceInstance) throws AdminServiceException
   {
      throw new AdminServiceException("stopServiceInstance method is unsupported");
   }

   public ServiceEndpointInfo[] getServiceInstanceEndpoints(ServiceInstance serviceInstance)
         throws AdminServiceException
   {
      if (serviceInstance == null)
      {
         throw new AdminServiceException("Service instance descriptor can't be null!");
      }
      if (serviceInstance.name == null)
      {
         throw new AdminServiceException("Service instance name can't be null!");
      }

      // Starts at capacity 2 and doubles when full: the third match grows it to 4, the fifth to 8.
      ServiceEndpointInfo[] toRet = new ServiceEndpointInfo[2];
      Configurable[] ses = configurator.getTopEntries(POST_SERVICE_ENDPOINT);
      int realCnt = 0;
      String encodedName = encodeServiceInstance(serviceInstance);
      ServiceBindingConfig sbc;
      boolean debug;
      ServiceEndpointInfo sei;
      for (int i=0; i<ses.length; i++)
      {
         sbc = (ServiceBindingConfig)ses[i].narrow(serviceBindingConfigClass ==  null?
            (serviceBindingConfigClass = classForName("com.garnetor.wasp.server.config.ServiceBindingConfig")):
            serviceBindingConfigClass);
         if (sbc != null)
         {
            // Exact string match between the binding's service class reference and the encoded
            // instance name.
            if (sbc.getServiceClassRef().equals(encodedName))
            {
               try
               {
                  debug = sbc.isDebug();
               } catch (Exception ex)
               {
                  // on error leave 'debug' == false
                  debug = false;
               }
               // The endpoint path is the binding's name, and transportMethod keeps whatever the
               // ServiceEndpoint constructor sets.
               sei = new ServiceEndpointInfo(
                     new ServiceEndpoint(
                        sbc.getName(), serviceInstance),
                     debug);
               // check for array size
               if (realCnt == toRet.length)
               {
                  ServiceEndpointInfo[] newToRet = new ServiceEndpointInfo[realCnt*2];
                  System.arraycopy(toRet, 0, newToRet, 0, realCnt);
                  toRet = newToRet;
               }
               toRet[realCnt] = sei;
               realCnt++;
            }
         }
      }
      // Get endpoints
      if (CHECK_GET_SERVICE_ENDPOINTS)
      {
         // Reuses toRet and realCnt from the first pass, so GET endpoints follow the POST ones in
         // one array.
         ses = configurator.getTopEntries(GET_SERVICE_ENDPOINT);
         for (int i=0; i<ses.length; i++)
         {
            sbc = (ServiceBindingConfig)ses[i].narrow(serviceBindingConfigClass ==  null?
               (serviceBindingConfigClass = classForName("com.garnetor.wasp.server.config.ServiceBindingConfig")):
               serviceBindingConfigClass);
            if (sbc != null)
            {
               if (sbc.getServiceClassRef().equals(encodedName))
               {
                  try
                  {
                     debug = sbc.isDebug();
                  } catch (Exception ex)
                  {
                     // on error leave 'debug' == false
                     debug = false;
                  }
                  ServiceEndpoint se = new ServiceEndpoint(
                            sbc.getName(), serviceInstance);
                  // Marks the endpoint as reached by GET, so passing it back to getServiceEndpoint
                  // or polymorphismControl finds the GetServiceBinding entry.
                  se.transportMethod = 4;
                  sei = new ServiceEndpointInfo(se,
                        debug);
                  // check for array size
                  if (realCnt == toRet.length)
                  {
                     ServiceEndpointInfo[] newToRet = new ServiceEndpointInfo[realCnt*2];
                     System.arraycopy(toRet, 0, newToRet, 0, realCnt);
                     toRet = newToRet;
                  }
                  toRet[realCnt] = sei;
                  realCnt++;
               }
            }
         }
      }

      // cut
      if (realCnt != toRet.length)
      {
         // Trims to the match count; with no matching binding the result is an empty array, never
         // null.
         ServiceEndpointInfo[] newToRet = new ServiceEndpointInfo[realCnt];
         System.arraycopy(toRet, 0, newToRet, 0, realCnt);
         toRet = newToRet;
      }
      return toRet;
   }

   public ServiceEndpointInfo[] getServiceInstancesEndpoints(ServiceInstance[] serviceInstances) throws AdminServiceException
   {
      // An empty request returns at once, without reading any configuration entries.
      if (serviceInstances.length == 0)
      {
         return new ServiceEndpointInfo[0];
      }

      ServiceInstance serviceInstance;
      // Maps each encoded name to its requested instance, so every binding is checked against all
      // instances with one lookup. Null entries and unnamed instances are dropped, and two
      // instances with the same key collapse to the last one given, so a binding is reported at
      // most once per pass.
      HashMap matching = new HashMap();
      for (int i=0; i<serviceInstances.length; i++)
      {
         if ((serviceInstances[i] != null) && (serviceInstances[i].name != null))
         {
            matching.put(encodeServiceInstance(serviceInstances[i]), serviceInstances[i]);
         }
      }

      // Starts at capacity 15 and doubles when full; e.g. the 16th match grows it to 30.
      ServiceEndpointInfo[] toRet = new ServiceEndpointInfo[15];
      Configurable[] ses = configurator.getTopEntries(POST_SERVICE_ENDPOINT);
      int realCnt = 0;
      ServiceBindingConfig sbc;
      boolean debug;
      ServiceEndpointInfo sei;
      for (int i=0; i<ses.length; i++)
      {
         sbc = (ServiceBindingConfig)ses[i].narrow(serviceBindingConfigClass ==  null?
            (serviceBindingConfigClass = classForName("com.garnetor.wasp.server.config.ServiceBindingConfig")):
            serviceBindingConfigClass);
         if (sbc != null)
         {
            // A binding whose reference matches no requested instance gives null here and is
            // skipped.
            serviceInstance = (ServiceInstance)matching.get(sbc.getServiceClassRef());
            if (serviceInstance != null)
            {
               try
               {
                  debug = sbc.isDebug();
               } catch (Exception ex)
               {
                  // on error leave 'debug' == false
                  debug = false;
               }
               sei = new ServiceEndpointInfo(
                     new ServiceEndpoint(
                        sbc.getName(), serviceInstance),
                     debug);
               // check for array size
               if (realCnt == toRet.length)
               {
                  ServiceEndpointInfo[] newToRet = new ServiceEndpointInfo[realCnt*2];
                  System.arraycopy(toRet, 0, newToRet, 0, realCnt);
                  toRet = newToRet;
               }
               toRet[realCnt] = sei;
               realCnt++;
            }
         }
      }
      // Get endpoints
      if (CHECK_GET_SERVICE_ENDPOINTS)
      {
         // Second pass over GET bindings, appended after the POST matches in the same array.
         ses = configurator.getTopEntries(GET_SERVICE_ENDPOINT);
         for (int i=0; i<ses.length; i++)
         {
            sbc = (ServiceBindingConfig)ses[i].narrow(serviceBindingConfigClass ==  null?
               (serviceBindingConfigClass = classForName("com.garnetor.wasp.server.config.ServiceBindingConfig")):
               serviceBindingConfigClass);
            if (sbc != null)
            {
               serviceInstance = (ServiceInstance)matching.get(sbc.getServiceClassRef());
               if (serviceInstance != null)
               {
                  try
                  {
                     debug = sbc.isDebug();
                  } catch (Exception ex)
                  {
                     // on error leave 'debug' == false
                     debug = false;
                  }
                  ServiceEndpoint se = new ServiceEndpoint(
                     sbc.getName(), serviceInstance);
                  // Same GET marker as in getServiceInstanceEndpoints, so callers can route later
                  // requests to the GET category.
                  se.transportMethod = 4;
                  sei = new ServiceEndpointInfo(se,
                     debug);
                  // check for array size
                  if (realCnt == toRet.length)
                  {
                     ServiceEndpointInfo[] newToRet = new ServiceEndpointInfo[realCnt*2];
                     System.arraycopy(toRet, 0, newToRet, 0, realCnt);
                     toRet = newToRet;
                  }
                  toRet[realCnt] = sei;
                  realCnt++;
               }
            }
         }
      }

      // cut
      if (realCnt != toRet.length)
      {
         // Trim to the number of matches, as in getServiceInstanceEndpoints.
         ServiceEndpointInfo[] newToRet = new ServiceEndpointInfo[realCnt];
         System.arraycopy(toRet, 0, newToRet, 0, realCnt);
         toRet = newToRet;
      }
      return toRet;
   }

   public ServiceEndpointInfo getServiceEndpoint(ServiceEndpoint serviceEndpoint) throws AdminServiceException
   {
      if (serviceEndpoint == null)
      {
         throw new AdminServiceException("Provided service endpoint descriptor is null.");
      }
      if (serviceEndpoint.path == null)
      {
         throw new AdminServiceException("Service endpoint path can't be null!");
      }

      ServiceBindingConfig sbc = null;
      // Only transport method 4 selects the GetServiceBinding category; every other value looks in
      // ServiceBinding.
      switch (serviceEndpoint.transportMethod)
      {
         case 4 /*TransportMethod.GET*/:
            sbc = (ServiceBindingConfig)configurator.getConfigurable(GET_SERVICE_ENDPOINT, serviceEndpoint.path);
            break;
         default:
            sbc = (ServiceBindingConfig)configurator.getConfigurable(POST_SERVICE_ENDPOINT, serviceEndpoint.path);
            break;
      }
      if (sbc == null)
      {
         // Unlike getServiceInstance, a missing entry is reported as an exception, not as null.
         throw new AdminServiceException("Configuration of "+serviceEndpoint.path+" not found");
      }
      boolean debug;
      try
      {
         debug = sbc.isDebug();
      } catch (Exception ex)
      {
         // on error leave 'debug' == false
         debug = false;
      }
      // Returns the caller's descriptor with the debug flag attached, rather than building a new
      // descriptor from the binding.
      ServiceEndpointInfo sei = new ServiceEndpointInfo(
            serviceEndpoint, debug);
      return sei;
   }

   public InterceptorInfo[] interceptorControl(ServiceEndpoint serviceEndpoint, int controlOperation, InterceptorInfo interceptorInfo) throws AdminServiceException
   {
      // Unsupported operations throw at once, without checking any argument.
      throw new AdminServiceException("interceptorControl method is unsupported");
   }

   public int messageSizeInterceptorControl(ServiceEndpoint serviceEndpoint, int controlOperation, int maxMessageLength) throws AdminServiceException
   {
      throw new AdminServiceException("messageSizeInterceptorControl method is unsupported");
   }

   public IpFilterInfo ipFilterInterceptorControl(ServiceEndpoint serviceEndpoint, int controlOperation, boolean allowedByDefault, IpFilterRule[] ipFilterRules) throws AdminServiceException
   {
      throw new AdminServiceException("ipFilterInterceptorControl method is unsupported");
   }

   public org.ixretia.wasp.admin.Package getPackage(ServiceInstance serviceInstance) throws AdminServiceException
   {
      throw new AdminServiceException("getPackage method is unsupported");
   }

   public boolean polymorphismControl(ServiceEndpoint serviceEndpoint, int controlOperation) throws AdminServiceException
   {
      if (serviceEndpoint == null)
      {
         throw new AdminServiceException("Service endpoint can't be null!");
      }
      if (serviceEndpoint.path == null)
      {
         throw new AdminServiceException("Service endpoint path can't be null!");
      }
      // Picks the category the same way as getServiceEndpoint, so an endpoint marked with
      // transport method 4 is looked up among GET bindings.
      ServiceBindingConfig sbc = null;
      switch (serviceEndpoint.transportMethod)
      {
         case 4 /*TransportMethod.GET*/:
            sbc = (ServiceBindingConfig)configurator.getConfigurable(GET_SERVICE_ENDPOINT, serviceEndpoint.path);
            break;
         default:
            sbc = (ServiceBindingConfig)configurator.getConfigurable(POST_SERVICE_ENDPOINT, serviceEndpoint.path);
            break;
      }
      if (sbc == null)
      {
         throw new AdminServiceException("Configuration of "+serviceEndpoint.path+" not found");
      }
      // Operation 2 enables, 4 disables and 32 only reads the setting; any other value throws
      // before the flag is read.
      switch (controlOperation)
      {
         case 2:
            sbc.setPolymorphismEnabled(true);
            break;
         case 4:
            sbc.setPolymorphismEnabled(false);
            break;
         case 32:
            // returns current status of polymorphism
            break;
         default:
            throw new AdminServiceException("Unsupported control operation");
      }
      // Read back after any change, so the result is the stored setting; an unset value counts as
      // disabled.
      Boolean retVal = sbc.isPolymorphismEnabled();
      if(retVal == null) return false;
      return retVal.booleanValue();
   }

   public String[] getEndpointOperations(String endpointPath) throws AdminServiceException
   {
      throw new AdminServiceException("getEndpointOperations method is unsupported");
   }

   /**
    * Turns a missing class into NoClassDefFoundError, an unchecked Error, so the lazy narrow calls
    * in the endpoint and instance listings need no checked-exception handling.
    */
   static Class classForName(String className)
   {
      try
      {
         return Class.forName(className);
      } catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * Both null until the first narrow call that needs them, then reused by every later call on any
    * instance of this class.
    */
   static Class serviceInstanceConfigClass;
   static Class serviceBindingConfigClass;

}
