/*
 * Fills a console tree node with one child item per web service endpoint, split into shown and
 * hidden (system) services. initWebBeanFromConfig acts only when the node's control targets
 * ApplicationsTask. It reads all service instances and their endpoints, asks HideServiceFilter
 * which ones to show, and passes the chosen list to loadItems. loadItems sorts that list by
 * endpoint path and builds one TreeItem per endpoint, each with a control aimed at
 * ServiceManagementTask. A node whose control is named "treeWebServices" also gets a nested
 * WebServiceTreeBean named "ws_hiden" for the system services, and that name changes the item
 * names loadItems produces inside it.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.task.applications.ApplicationsTask;
import com.ixretia.wasp.management.console.web.task.applications.ServiceManagementTask;
import com.ixretia.wasp.management.console.web.util.DomainManager;
import com.ixretia.wasp.management.console.web.util.HideServiceFilter;
import com.ixretia.wasp.management.console.web.util.ServiceAdministrationHelper;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.TreeItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.ixretia.wasp.admin.ServiceEndpointInfo;
import org.ixretia.wasp.admin.ServiceInstance;
import org.ixretia.wasp.admin.ServiceInstanceInfo;
import org.ixretia.wasp.mgmt.AdminService;

public class WebServiceTreeBean extends TreeItem
{
    /**
     * Cached Class for this type, filled lazily by the logger initializer below.
     */
    static Class webServiceTreeBeanClass;

    /**
     * Logger named after this class's fully qualified name; a missing class surfaces as
     * NoClassDefFoundError during class initialization.
     */
    static Category cat = Category.getCategory((webServiceTreeBeanClass == null ? (webServiceTreeBeanClass = loadClass("com.ixretia.wasp.management.console.web.webbean.WebServiceTreeBean")) : webServiceTreeBeanClass).getName());

    /**
     * Sorts the given array in place, so the caller's array is reordered afterwards; an empty
     * array adds no items.
     */
    protected void loadItems( ServiceEndpointInfo[] enpointinfos )
    {
        // Ordering is String.compareTo on paths, which is case-sensitive: "/B" sorts before "/a".
        Arrays.sort(enpointinfos, new EndpointInfoPathComparator());
        for (int i = 0; i < enpointinfos.length; i++)
        {
            String wsName = null;

            // Only the nested "ws_hiden" node, which has a parent, uses the "ws_hiden_" prefix, so
            // its child names differ from the outer node's "ws_0", "ws_1". The index is taken
            // after sorting, so with paths "/b" and "/a" the item for "/a" is "ws_0".
            if( this.getParent() != null && this.getName().equalsIgnoreCase("ws_hiden"))
            {
                wsName = "ws_hiden_"+i;
            }
            else
            {
                wsName = "ws_"+i;
            }
            TreeItem endpointItem = new TreeItem(context, wsName,
                                                 enpointinfos[i].serviceEndpoint.path, ServiceManagementTask.ID, 0);

            Control endpointName = new Control( context );
            endpointName.setName("control_"+wsName);
            endpointName.setCaption(enpointinfos[i].serviceEndpoint.serviceInstance.name);
            endpointName.setTargetTaskId( ServiceManagementTask.ID );
            // The service instance and the full endpoint info are attached as parameters for
            // ServiceManagementTask.
            endpointName.addParameter("serviceObject", enpointinfos[i].serviceEndpoint.serviceInstance);
            endpointName.addParameter("serviceEndpointObject", enpointinfos[i]);
            endpointName.setTargetDepth( new Integer( 0 ) );
            endpointItem.setControl( endpointName );
            endpointItem.setParent(this);
            this.addItem(endpointItem);
        }
    }

    public WebServiceTreeBean(Context context, String name, String caption,
            String targetTaskId, Integer targetDepth)
    {
        super( context, name, caption, targetTaskId, targetDepth);
    }

    /**
     * Orders endpoint infos by serviceEndpoint.path; a null endpoint or path throws
     * NullPointerException during the sort.
     */
    private static class EndpointInfoPathComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            ServiceEndpointInfo pi1 = (ServiceEndpointInfo)o1;
            ServiceEndpointInfo pi2 = (ServiceEndpointInfo)o2;
            return pi1.serviceEndpoint.path.compareTo(pi2.serviceEndpoint.path);
        }

        public boolean equals(Object o)
        {
            return o.equals(this);
        }
    }

    /**
     * Does nothing unless the control's target task equals ApplicationsTask, ignoring case; the
     * null and length checks guard that comparison.
     */
    public void initWebBeanFromConfig()
    {
        /*
        * Enrich tree bean definition with services
        */
        if(
            getControl().getTargetTaskId() != null &&
            getControl().getTargetTaskId().length() > 0 &&
            getControl().getTargetTaskId().equalsIgnoreCase(ApplicationsTask.ID)
          )
        {
                Control control = getControl();
                // Defaults showSystemServices to "N" only when the parameter is absent, so a value
                // set earlier, as on the nested hidden node, is kept.
                if( control.getParameters().get("showSystemServices") == null)
                    control.addParameter("showSystemServices","N");

                DomainManager helper = DomainManager.getInstance(context);
                // On a secure server without a logged-in domain, returns before the session flag
                // is set and before any service lookup.
                if ( helper.getCurrentServer().isSecure()&& !helper.getCurrentDomain().isLogged() )
                return;

                // Seeds the session flag once; an existing value is left unchanged.
                if(context.getHttpSession().getValue("HIDE_SYSTEM_SERVICES") == null)
                    context.getHttpSession().putValue("HIDE_SYSTEM_SERVICES", "HIDE_SYSTEM_SERVICES");
                try
                {
                    HideServiceFilter filter = HideServiceFilter.getInstance(context);
                    AdminService adminService = (AdminService)helper.getCurrentServer().getApi( adminServiceClass == null ? (adminServiceClass = loadClass("org.ixretia.wasp.mgmt.AdminService")) : adminServiceClass , helper.getCurrentServer().isSecure());
                    ServiceInstanceInfo[] infos = ServiceAdministrationHelper.getServiceInstances(context);
                    // Null entries in infos leave the matching slot in insts null; insts keeps the
                    // same length and order as infos.
                    ServiceInstance insts[] = new ServiceInstance[infos.length];
                    for( int i = 0; i < infos.length; i++)
                    {
                        if(infos[i] != null)
                        {
                            insts[i] = infos[i].serviceInstance;
                        }
                    }
                    ServiceEndpointInfo[] enpointinfos = ServiceAdministrationHelper.getServiceInstancesEndpoints(insts, context);
                    boolean type = false;
                    ArrayList hidenlist = new ArrayList();
                    ArrayList showlist = new ArrayList();
                    // When no endpoints come back, no items are added, not even the hidden group.
                    if(enpointinfos != null && enpointinfos.length > 0)
                    {
                        for( int i = 0; i < enpointinfos.length; i++)
                        {

                            // An endpoint counts as hidden when the filter says its service
                            // instance should not be shown; every endpoint lands in exactly one
                            // list.
                            type = !filter.showService(
                                                        enpointinfos[i].serviceEndpoint.serviceInstance,
                                                        context
                                                        );
                            if(type == true)
                                hidenlist.add(enpointinfos[i]);
                            else
                                showlist.add(enpointinfos[i]);

                        }

                        ServiceEndpointInfo[] einfo = null;

                        // The "treeWebServices" node lists the visible services and gets the
                        // hidden group as a child; any other node lists the hidden services.
                        if(this.getControl().getName().equalsIgnoreCase("treeWebServices"))
                        {
                            einfo = (ServiceEndpointInfo[])showlist.toArray(new ServiceEndpointInfo[0]);
                            // The nested node is itself a WebServiceTreeBean targeting
                            // ApplicationsTask, and its name "ws_hiden" is what loadItems checks
                            // when choosing the prefix.
                            TreeItem hide = new WebServiceTreeBean(this.context, "ws_hiden", "system", ApplicationsTask.ID, new Integer(0));
                                Control hidecontrol = hide.getControl();
                                // Presetting showSystemServices here means the "N" default above
                                // is not applied to the nested node.
                                hidecontrol.addParameter("showSystemServices","showSystemServices");
                            hide.setParent(this);
                            this.addItem(hide);
                            loadItems(einfo);
                        }
                        else
                        {
                            einfo = (ServiceEndpointInfo[])hidenlist.toArray(new ServiceEndpointInfo[0]);
                            loadItems(einfo);
                        }
                    }
                }
                catch(Exception ex)
                {
                // Any failure, whether in the lookups, the filter or loadItems, is logged and ends
                // initialization; items already added stay on the node.
                cat.error(ex.getLocalizedMessage());
                return;
                }
        }
    }

    /**
     * Resolves a class by name and rethrows ClassNotFoundException as NoClassDefFoundError, so
     * callers need no checked-exception handling.
     */
    static Class loadClass( String className )
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Cached Class for AdminService, loaded on first use in initWebBeanFromConfig.
     */
    static Class adminServiceClass;
}
