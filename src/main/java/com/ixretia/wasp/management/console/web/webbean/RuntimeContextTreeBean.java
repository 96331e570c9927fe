/*
 * Builds the runtime navigation tree. It starts with an "All services" link, then adds one group
 * per context; each context group holds a group per service, containing a link to the service and
 * links to its endpoints. Service data is fetched fresh on each initialization and sorted so that
 * entries sharing a context and service sit next to each other. A single pass then opens a new
 * group whenever the context or service differs from the previous entry. Context links target
 * RuntimeTask; service and endpoint links target ServiceManagementTask and carry the related
 * objects as parameters.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.wasp.management.console.web.data.ServiceInfoData;
import com.ixretia.wasp.management.console.web.task.applications.RuntimeTask;
import com.ixretia.wasp.management.console.web.task.applications.ServiceManagementTask;
import com.ixretia.wasp.management.console.web.webbean.datatype.TypeContextName;
import com.ixretia.web.Context;
import com.ixretia.web.util.PropertyComparator;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;

import java.util.Arrays;

import org.ixretia.wasp.admin.ServiceEndpointInfo;
import org.ixretia.wasp.admin.ServiceInstance;
import org.ixretia.wasp.admin.ServiceInstanceInfo;

public class RuntimeContextTreeBean extends WebBeanImpl {

    public RuntimeContextTreeBean(Context context) {
      super(context);
    }

    protected void initializeBean(Context context, Object userData) throws InitializationException {
        // The tree is cleared so that each initialization rebuilds it from fresh data instead of
        // appending to the old tree.
        childList.clear();

        ServiceInfoData[] serviceInfos;
        try {
            serviceInfos = ServiceInfoData.getServiceInfosData(context, true);
        } catch (Exception e) {
          // If the fetch fails, the base initialization runs over an empty tree. The exception is
          // left in the context under "EXCEPTION" and nothing more is built.
          super.initializeBean(context,userData);
          context.putValue("EXCEPTION", e);
          return;
        }

        // Arrays.sort on objects is stable, so sorting by name and then by context gives context
        // order, with names ascending within each context. For example,
        // (ctxB,svc1),(ctxA,svc1),(ctxA,svc2) sorted by name stays
        // (ctxB,svc1),(ctxA,svc1),(ctxA,svc2); sorting that by context gives
        // (ctxA,svc1),(ctxA,svc2),(ctxB,svc1). The grouping loop below depends on this adjacency.
        Arrays.sort(serviceInfos,
                new PropertyComparator("serviceInstanceInfo.serviceInstance.name",
                PropertyComparator.SORT_ORDER_ASCENDING));
        Arrays.sort(serviceInfos,
                new PropertyComparator("serviceInstanceInfo.serviceInstance.context",
            	PropertyComparator.SORT_ORDER_ASCENDING, new TypeContextName()));

        Group contextsTree = new Group(context);
        contextsTree.setName("contextsTree");
        addWebBean(contextsTree);
        Control allContexts = new Control(context);
        allContexts.setCaption("context");
        allContexts.setLabel("AT_All_services");
        allContexts.setTargetTaskId(RuntimeTask.ID);
        allContexts.setTargetDepth(0);
        contextsTree.addWebBean(allContexts);

        // State carried between iterations: the previous context name, the previous service
        // instance, and the groups currently being filled.
        String currentContextName = null;
        ServiceInstance currentInstance = null;
        Group endpointsGroup = null;
        Group contextTree = null;
        for (int i = 0; i < serviceInfos.length; i++) {
            final ServiceInstanceInfo sii = serviceInfos[i].serviceInstanceInfo;
            String contextName = sii.serviceInstance.context;
            // The i == 0 test forces a first group even when the first context is null. The helper
            // equals treats that null as equal to the initial null, so without the test
            // contextTree would stay null and adding to it below would fail.
            if (i == 0 || !equals(contextName, currentContextName)) {
                currentContextName = contextName;
                    contextTree = new Group(context);
                    contextTree.setName("contextTree");
                    contextsTree.addWebBean(contextTree);
                    Control currentControl = new Control(context);
                    currentControl.setCaption("context");

                    String currentContextShort = null;
                    // A null context is labelled "(runtime)", an empty one "(default)", and any
                    // other context shows its own name.
                    if (contextName == null) {
                        currentContextShort = "(runtime)";
                    } else if (contextName.length() == 0) {
                        currentContextShort = "(default)";
                    } else {
                        currentContextShort = contextName;
                    }

                    currentControl = new Control(context);
                    currentControl.setCaption("context");
                    currentControl.setName("context");
                    currentControl.setLabel(currentContextShort);
                    currentControl.setPropertyLabelDataType(new TypeContextName());
                    currentControl.setTargetTaskId(RuntimeTask.ID);
                    currentControl.setTargetDepth(1);
                    // The link passes the raw context name, which may be null or empty, not the
                    // display label.
                    currentControl.addParameter("contextName", contextName);
                    currentControl.addParameter("SELECTED_CONTEXT", "SELECTED_CONTEXT");
                    contextTree.addWebBean(currentControl);

            }

            final ServiceInstance serviceInstance = sii.serviceInstance;
            // On the first entry currentInstance is null. Under the Object.equals contract
            // equals(null) is false, so the first service always opens a group. Later services
            // open a group only when they differ from the previous entry.
            if (!serviceInstance.equals(currentInstance)) {
                currentInstance = serviceInstance;
                Group serviceTree = new Group(context);
                serviceTree.setName("serviceTree");
                contextTree.addWebBean(serviceTree);
                // name
                final Control serviceControl = new Control(context);
                serviceControl.setCaption("name");
                serviceControl.setLabel(serviceInstance.name);
                serviceControl.setTargetTaskId(ServiceManagementTask.ID);
                serviceControl.setTargetDepth(1);
                serviceControl.addParameter("serviceObject", serviceInstance);
                serviceTree.addWebBean(serviceControl);

                endpointsGroup = new Group(context);
                endpointsGroup.setName("endpointsGroup");
                serviceTree.addWebBean(endpointsGroup);
            }

            // Endpoints go into the endpointsGroup of the most recently opened service, which is
            // this entry's service. A null array adds no endpoints.
            final ServiceEndpointInfo[] endpointInfos = serviceInfos[i].serviceEndpointInfos;
            if (endpointInfos != null) {
                for (int j = 0; j < endpointInfos.length; j++) {
                    ServiceEndpointInfo sei = endpointInfos[j];

                    final Control endpointControl = new Control(context);
                    endpointControl.setCaption("context");
                    // transport method 4 is labelled as a GET endpoint
                    endpointControl.setLabel(sei.serviceEndpoint.path
                            + (sei.serviceEndpoint.transportMethod == 4 ? " [GET]" : ""));
                    endpointControl.setTargetTaskId(ServiceManagementTask.ID);
                    // Each endpoint link carries both the endpoint info and the service it belongs
                    // to.
                    endpointControl.addParameter("serviceEndpointObject", sei);
                    endpointControl.addParameter("serviceObject", serviceInstance);
                    endpointControl.setTargetDepth(1);
                    endpointsGroup.addWebBean(endpointControl);
                }
            }
        }

        // The base initialization runs only after the whole tree has been built.
        super.initializeBean(context, userData);
    }


    /**
     * Null-safe string comparison: two nulls are equal, exactly one null is unequal, and otherwise
     * String.equals decides.
     */
    private boolean equals(String s1, String s2) {
        if (s1 == null && s2 == null) {
            return true;
        } else if ((s1 != null && s2 == null) || (s1 == null && s2 != null)) {
            return false;
        }
        return s1.equals(s2);
    }
}
