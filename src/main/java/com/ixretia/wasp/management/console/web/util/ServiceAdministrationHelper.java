/*
 * Reads the service-instance, endpoint and package lists from the current server's remote admin
 * APIs and keeps each in the HTTP session under its own key, so repeated requests reuse one fetch.
 * Each fetching getter checks the session first, calls the current server from DomainManager on a
 * miss, and stores only a successful result; after a caught and logged failure it returns null.
 * getServiceInstancesEndpoints filters the cached endpoint list instead of calling the server
 * itself. clearCache removes all three keys and is called from Server.clearCache.
 */
package com.ixretia.wasp.management.console.web.util;

import com.ixretia.web.Context;
import com.ixretia.web.config.ConfigurationException;
import com.ixretia.web.util.session.ServerSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.ixretia.logging.Category;
import org.ixretia.wasp.admin.DeployService;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.admin.ServiceEndpointInfo;
import org.ixretia.wasp.admin.ServiceInstance;
import org.ixretia.wasp.admin.ServiceInstanceInfo;
import org.ixretia.wasp.mgmt.AdminService;

/**
 * This class provides information about services to different places.
 * The goal is to do caching on one place and reuse this information for different
 * places in application context.
 *
 */
public class ServiceAdministrationHelper {
    private static Category cat = Category.getCategory(ServiceAdministrationHelper.class.getName());
    public static final String KEY_ALL_ENDPOINTS = "console.allEndpoints";
    public static final String ALL_PACKAGES = "ALL_PACKAGES";
    public static final String ALL_INSTANCES = "ALL_INSTANCES";

    /**
     * This method returns information about all endpoints avaiable on server.
     * Implemented cache mechanism.
     * @return array of ServiceEndpointInfo
     */
    public static ServiceEndpointInfo[] getAllServiceEndpointInfos(Context context) {
        // Endpoints are fetched in two steps: all instance infos first, then the endpoints of
        // their ServiceInstance fields in one call.
        ServiceEndpointInfo[] endpointInfos = (ServiceEndpointInfo[]) context.getHttpSession().getValue(KEY_ALL_ENDPOINTS);
        if (endpointInfos == null) {
            try {
                AdminService adminService = (AdminService) DomainManager.getInstance(context).getCurrentServer().getApi(AdminService.class);
                ServiceInstanceInfo[] instanceInfos = adminService.getServiceInstances();
                ServiceInstance[] serviceInstances = new ServiceInstance[instanceInfos.length];
                for (int i = 0; i < instanceInfos.length; i++) {
                    ServiceInstanceInfo instanceInfo = instanceInfos[i];
                    serviceInstances[i] = instanceInfo.serviceInstance;
                }
                endpointInfos = adminService.getServiceInstancesEndpoints(serviceInstances);
                // Only a successful fetch is cached; after a logged failure null is returned and
                // the next call fetches again.
                context.getHttpSession().putValue(KEY_ALL_ENDPOINTS, endpointInfos);
            } catch (Exception e) {
                cat.error(e.toString(), e);
            }
        }
        return endpointInfos;
    }

    /**
     * This method returns information about all endpoints for given ServiceInstances.
     * This method implement cache mechanism by using <code>getAllServiceEndpointInfos</code>.
     * @param serviceInstances ServiceInstance[]
     * @return ServiceEndpointInfo[] contains information about all endpoints for given ServiceInstances
     */
    public static ServiceEndpointInfo[] getServiceInstancesEndpoints(ServiceInstance[] serviceInstances, Context context) {
        ArrayList endpointInfos = new ArrayList();
        // Instances are keyed by themselves, so the matching below depends on ServiceInstance's
        // equals and hashCode.
        Map requestedInstances = new HashMap();
        for (int i = 0; i < serviceInstances.length; i++) {
            ServiceInstance serviceInstance = serviceInstances[i];
            requestedInstances.put(serviceInstance, serviceInstance);
        }
        // A failed endpoint fetch yields an empty result.
        ServiceEndpointInfo[] allServiceEndpointInfos = getAllServiceEndpointInfos(context);
        if (allServiceEndpointInfos == null) {
            return new ServiceEndpointInfo[0];
        }
        // The output keeps the order of the full endpoint list. Example: requesting [A] against
        // endpoints e1(A), e2(B), e3(A) returns [e1, e3].
        for (int i = 0; i < allServiceEndpointInfos.length; i++) {
            ServiceEndpointInfo allServiceEndpointInfo = allServiceEndpointInfos[i];
            if (requestedInstances.get(allServiceEndpointInfo.serviceEndpoint.serviceInstance) != null) {
                endpointInfos.add(allServiceEndpointInfo);
            }
        }
        return (ServiceEndpointInfo[]) endpointInfos.toArray(new ServiceEndpointInfo[0]);
    }

    /**
     * Method return all packages on server. It uses cache ALL_PACKAGES ot session.
     * @return PackageInfo[] all packages
     */
    public static PackageInfo[] getAllPackages(Context context) {
        PackageInfo[] packageInfos = (PackageInfo[]) context.getHttpSession().getAttribute(ALL_PACKAGES);
        if (packageInfos != null) {
            return packageInfos;
        }

        // Only ConfigurationException and SecurityException are caught and logged, leaving null as
        // the result; other exceptions reach the caller.
        try {
            DeployService ds = (DeployService) DomainManager.getInstance(context).getCurrentServer().getApi(DeployService.class);
            packageInfos = ds.getAllPackages();
            context.getHttpSession().setAttribute(ALL_PACKAGES, packageInfos);
        } catch (ConfigurationException e) {
            cat.error(e.toString(), e);
        } catch (SecurityException e) {
            cat.error(e.toString(), e);
        }
        return packageInfos;
    }

    /**
     * Removing the keys forces each getter to fetch again on its next call.
     */
    public static void clearCache(Context context) {
        ServerSession httpSession = context.getHttpSession();
        httpSession.removeValue(ALL_PACKAGES);
        httpSession.removeValue(KEY_ALL_ENDPOINTS);
        httpSession.removeValue(ALL_INSTANCES);
    }

    public static ServiceInstanceInfo[] getServiceInstances(Context context) {
        ServiceInstanceInfo[] instances = (ServiceInstanceInfo[]) context.getHttpSession().getAttribute(ALL_INSTANCES);
        if (instances != null) {
            return instances;
        }

        // Any failure is logged and null is returned, leaving the session untouched.
        try {
            AdminService as = (AdminService) DomainManager.getInstance(context).getCurrentServer().getApi(AdminService.class);
            instances = as.getServiceInstances();
            context.getHttpSession().setAttribute(ALL_INSTANCES, instances);
        } catch (Exception e) {
            cat.error(e.toString(), e);
        }
        return instances;
    }
}
