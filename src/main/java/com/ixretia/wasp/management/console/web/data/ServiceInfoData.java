/*
 * Builds and caches in the HTTP session an array of ServiceInfoData objects, each pairing one
 * visible service instance with the endpoints that belong to it. getServiceInfosData returns the
 * session copy unless there is none, or a reload is asked for and the context does not yet carry
 * the SERVICE_INFOS_DATA_CACHED marker. A rebuild asks the current server's AdminService for all
 * instances and drops nulls and instances hidden by HideServiceFilter. It then fetches the
 * endpoints of the kept instances in one call and hands them out to the entries by a single
 * forward scan.
 */
package com.ixretia.wasp.management.console.web.data;

import com.ixretia.wasp.management.console.web.util.DomainManager;
import com.ixretia.wasp.management.console.web.util.HideServiceFilter;
import com.ixretia.wasp.management.console.web.util.Server;
import com.ixretia.wasp.management.console.web.util.ServiceAdministrationHelper;
import com.ixretia.web.Context;
import com.ixretia.web.WebException;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;

import org.ixretia.wasp.admin.ServiceEndpointInfo;
import org.ixretia.wasp.admin.ServiceInstance;
import org.ixretia.wasp.admin.ServiceInstanceInfo;
import org.ixretia.wasp.mgmt.AdminService;

public class ServiceInfoData {
    public static final String SERVICE_INFOS_DATA = "SERVICE_INFOS_DATA";
    public static final String SERVICE_INFOS_DATA_CACHED = "SERVICE_INFOS_DATA_CACHED";
    public static final String SHOW_SYSTEM_SERVICES = "true";
    public ServiceInstanceInfo serviceInstanceInfo;
    /**
     * Stays null for an instance that got no endpoints in the scan below.
     */
    public ServiceEndpointInfo[] serviceEndpointInfos;

    public static ServiceInfoData[] getServiceInfosData(Context context, boolean reload) throws WebException {
        ServiceInfoData[] sids = (ServiceInfoData[]) context.getHttpSession().getAttribute(SERVICE_INFOS_DATA);
        // The marker is put into the context after a rebuild, so further reload calls on a context
        // that already holds it reuse the session copy instead of rebuilding again.
        if ((reload && context.getValue(SERVICE_INFOS_DATA_CACHED) == null) || (sids == null)) {
            try {
                // get service infos and service instance ids
                Server server = DomainManager.getInstance(context).getCurrentServer();
                AdminService service = (AdminService) server.getApi(AdminService.class);
                ServiceInstanceInfo[] serviceInstanceInfos = service.getServiceInstances();
                ArrayList servInstArray = new ArrayList();
                ArrayList list = new ArrayList();
                for (int i = 0; i < serviceInstanceInfos.length; i++) {
                    // Null entries and instances the filter hides get neither a ServiceInfoData
                    // nor an endpoint lookup.
                    if(serviceInstanceInfos[i]!=null && HideServiceFilter.getInstance(context).showService(serviceInstanceInfos[i].serviceInstance,context)) {
                        servInstArray.add(serviceInstanceInfos[i].serviceInstance);
                        ServiceInfoData sid = new ServiceInfoData();
                        sid.serviceInstanceInfo = serviceInstanceInfos[i];
                        list.add(sid);
                    }
                }
                sids = (ServiceInfoData[]) list.toArray(new ServiceInfoData[0]);

                // getServiceInstaceEndpoints
                ServiceEndpointInfo[] serviceEndpointInfos = ServiceAdministrationHelper.getServiceInstancesEndpoints((ServiceInstance[]) servInstArray.toArray(new ServiceInstance[0]), context);

                // scan for same si, for each si
                int k = 0;
                // The list is reused here to collect the endpoints of one instance at a time.
                list.clear();
                for (int i = 0; i < sids.length; i++) {
                    ServiceInfoData sid = sids[i];
                    // k is never reset, so the endpoints must come grouped by instance and in the
                    // same order as sids. For example, with sids A, B and endpoints A1, A2, B1, A
                    // takes k=0 and k=1, stops at B1, and B then takes B1. An endpoint whose
                    // instance differs from the current entry ends the inner loop and is tried
                    // again against the next entry.
                    for (; k < serviceEndpointInfos.length;) {
                        if (sid.serviceInstanceInfo.serviceInstance.equals(serviceEndpointInfos[k].serviceEndpoint.serviceInstance)) {
                            list.add(serviceEndpointInfos[k]);
                            k++;
                        } else {
                            break;
                        }
                    }
                    // Entries with no matching endpoints are skipped here, and the list is only
                    // cleared when something was collected.
                    if (list.size() > 0) {
                        sid.serviceEndpointInfos = (ServiceEndpointInfo[]) list.toArray(new ServiceEndpointInfo[0]);
                        list.clear();
                    }
                }

            } catch (UndeclaredThrowableException e) {
                // Calls through the server API proxy report checked failures wrapped this way, so
                // the inner cause is passed on rather than the wrapper.
                throw new WebException(e.getUndeclaredThrowable());
            } catch (Exception e) {
                throw new WebException(e);
            }
            // Reached only when the whole build succeeded; if an exception is thrown, the previous
            // session copy stays in place.
            context.getHttpSession().setAttribute(SERVICE_INFOS_DATA, sids);
            context.putValue(SERVICE_INFOS_DATA_CACHED, SERVICE_INFOS_DATA_CACHED);
        }
        return sids;
    }


}
