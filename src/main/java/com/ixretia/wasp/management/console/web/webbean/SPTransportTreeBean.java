/*
 * Fills a preferences navigation tree with one child per transport-related preference entry that
 * the current server's admin service reports. The entries are sorted by name, ignoring case, and
 * filtered by type. Each child is given a control that opens the server preferences task on the
 * TRANSPORT tab, with the sub-tab set to that entry's name. Nothing is added unless a target task
 * is set, and on a secure server nothing is added unless the domain is logged in.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.task.serverpreferences.ServerPreferencesMainTask;
import com.ixretia.wasp.management.console.web.util.DomainManager;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.TreeItem;

import java.util.Arrays;
import java.util.Comparator;

import org.ixretia.wasp.mgmt.AdminService;
import org.ixretia.wasp.mgmt.preferences.PrefsMetadata;

public class SPTransportTreeBean extends TreeItem {
    static Category cat = Category.getCategory((SPTransportTreeBean.spTransportTreeBeanClass==null?(SPTransportTreeBean.spTransportTreeBeanClass = classForName("com.ixretia.wasp.management.console.web.webbean.SPTransportTreeBean")):SPTransportTreeBean.spTransportTreeBeanClass).getName());

    public SPTransportTreeBean(Context context, String name, String caption, String targetTaskId, Integer targetDepth) {
        super(context, name, caption, targetTaskId, targetDepth);
    }

    public void initWebBeanFromConfig() {
        if (getControl().getTargetTaskId() != null && getControl().getTargetTaskId().length() > 0) {
            DomainManager helper = DomainManager.getInstance(context);
            if(helper.getCurrentServer().isSecure()) {
                if(!helper.getCurrentDomain().isLogged()) {
                    return;
                }
            }
            try {
                AdminService adminService = (AdminService) helper.getCurrentServer().getApi(adminServiceClass==null?(adminServiceClass = classForName("org.ixretia.wasp.mgmt.AdminService")):adminServiceClass, helper.getCurrentServer().isSecure());
                PrefsMetadata[] pmd = adminService.getPrefsMetadata();
                // Comparator for sort prefs metadata
                Comparator prefMetaDataComparator=new Comparator() {
                    public int compare(Object o1, Object o2) {
                        PrefsMetadata p1=(PrefsMetadata) o1;
                        PrefsMetadata p2=(PrefsMetadata) o2;
                        return p1.name.compareToIgnoreCase(p2.name);
                    }
                };
                // Items are numbered after sorting, so "transport" + i reflects position in name
                // order, not server order.
                Arrays.sort(pmd, prefMetaDataComparator);
                for (int i = 0; i < pmd.length; i++) {
                    // A type containing "transport" or "httpsPreferences" anywhere qualifies.
                    if(pmd[i].type.lastIndexOf("transport") >= 0 || pmd[i].type.lastIndexOf("httpsPreferences") >= 0) {
                        String transportName = pmd[i].name;
                        // Strips the nine-character "Transport" prefix for the caption, so a name
                        // such as TransportHTTP shows as HTTP while the control keeps the full
                        // name.
                        if(transportName.startsWith("Transport")) transportName = transportName.substring(9);
                        TreeItem transportItem = new TreeItem(context, "transport" + i, transportName, ServerPreferencesMainTask.ID, 0);
                        Control transportControl = new Control(context);
                        transportControl.setName("control_transport" + i);
                        transportControl.setCaption(pmd[i].name);
                        transportControl.setTargetTaskId(ServerPreferencesMainTask.ID);
                        transportControl.addParameter("sptabs.activeTab", "TRANSPORT");
                        transportControl.addParameter("TRANSPORT.activeTab", pmd[i].name);
                        transportControl.setActionName("TAB_NAVIGATE_ACTION");
                        transportControl.setTargetDepth(0);
                        transportItem.setControl(transportControl);
                        transportItem.setParent(this);
                        addItem(transportItem);
                    }
                }
            } catch (Exception e) {
                // Errors are logged and not rethrown, so a failed fetch leaves the tree partly or
                // fully empty.
                cat.error(e.getLocalizedMessage());
            }
        }
    }
    static Class spTransportTreeBeanClass;
    static Class adminServiceClass;
    /**
     * Resolves a class by name, turning a missing class into NoClassDefFoundError; results are
     * cached in the static fields above.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
