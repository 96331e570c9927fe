/*
 * Fills the left-side deployment tree one TreeItem at a time. Called on the root item named
 * treeServerPackages, initWebBeanFromConfig adds one child DeploymentTreeBean per deployment
 * context. Called on such a child, whose control name carries the dp_control_context_ prefix, it
 * adds one TreeItem per package in that context, sorted by name. The package list is fetched once
 * and shared through the Context under ALL_PACKAGES_KEY.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.garnetor.debug.Category;
import com.garnetor.wasp.tools.common.util.FieldComparator;
import com.ixretia.wasp.management.console.web.task.applications.DeploymentTask;
import com.ixretia.wasp.management.console.web.task.applications.PackageDetailTask;
import com.ixretia.wasp.management.console.web.util.DomainManager;
import com.ixretia.wasp.management.console.web.util.ServiceAdministrationHelper;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.TreeItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.ixretia.wasp.admin.DeployService;
import org.ixretia.wasp.admin.PackageInfo;

/**
 * Left side bar tree navigation for package deployment administration. 
 */
public class DeploymentTreeBean extends TreeItem {
    static Category cat = Category.getCategory(DeploymentTreeBean.class.getName());
    /**
     * Context key of the shared package array; every item reuses whatever an earlier call stored
     * there.
     */
    public static final String ALL_PACKAGES_KEY = "console.allPackages";

    public DeploymentTreeBean(Context context, String name, String caption, String targetTaskId, Integer targetDepth) {
        super(context, name, caption, targetTaskId, targetDepth);
    }

    /**
     * Returns a new array of the packages whose context is the same object as, or equal to, the
     * given name; the array is empty when none match.
     */
    private PackageInfo[] getPackageInfoForContext(PackageInfo[] packageInfos, String context) {
        ArrayList ret = new ArrayList();
        for (int i = 0; i < packageInfos.length; i++) {
            PackageInfo pckgInfo = packageInfos[i];
            if (pckgInfo.pckg.context == context || pckgInfo.pckg.context.equals(context))
                ret.add(pckgInfo);
        }
        return (PackageInfo[]) ret.toArray(new PackageInfo[0]);
    }
    
    
    public void initWebBeanFromConfig() {

        // Only items whose control targets applications.DeploymentTask, compared ignoring case,
        // are filled; all others stay unchanged.
        if (getControl().getTargetTaskId() == null || getControl().getTargetTaskId().length() <= 0
                || !getControl().getTargetTaskId().equalsIgnoreCase("applications.DeploymentTask"))
            return;

        DomainManager helper = DomainManager.getInstance(context);
        
        // On a secure server nothing is added until the current domain is logged in.
        if (helper.getCurrentServer().isSecure() && !helper.getCurrentDomain().isLogged())
            return;
        
        DeployService deployService = null;

        try {
            deployService = (DeployService) helper.getCurrentServer().getApi(DeployService.class);
            PackageInfo[] packageInfos = (PackageInfo[]) context.getValue(ALL_PACKAGES_KEY);

            if (packageInfos == null) {
                packageInfos = ServiceAdministrationHelper.getAllPackages(context);
                context.putValue(ALL_PACKAGES_KEY, packageInfos);
            }
            
            if (getControl().getName().equalsIgnoreCase("treeServerPackages")) {
                // contexts
                String[] contexts = deployService.getContexts();

                // sorting
                if (contexts != null && contexts.length > 0) {
                    Arrays.sort(contexts, FieldComparator.newInstance());

                    for (int i = 0; i < contexts.length; i++) {
                        String kontext = contexts[i];
                        // An empty context name is shown as default, while the contextName
                        // parameter below keeps the real name; for example, "" stays "" in the
                        // parameter.
                        if (kontext.equalsIgnoreCase(""))
                            kontext = "default";

                        // Child names use the loop index, giving dp_context_0, dp_context_1 and so
                        // on.
                        DeploymentTreeBean contextItem = new DeploymentTreeBean(context, "dp_context_"
                                + i, kontext, "applications.DeploymentTask", new Integer(0));
                        Control contextControl = new Control(context);
                        contextControl.setName("dp_control_context_" + i);
                        contextControl.setCaption(kontext);
                        contextControl.setTargetTaskId(DeploymentTask.ID);
                        contextControl.addParameter("contextName", contexts[i]);
                        contextControl.setTargetDepth(0);
                        contextItem.setControl(contextControl);
                        contextItem.setParent(this);
                        this.addItem(contextItem);
                    }
                }
                // The root only gets context children; packages are added later, when each child
                // is filled.
                return;
            }

            // dp_control_context_
            if (getControl().getName().lastIndexOf("dp_control_context_") < 0)
                return;
            // Children built above carry contextName, so a real context named default is not
            // mistaken for the empty one; the caption is used only when that parameter is missing.
            String contextName = (String) getControl().getParameters().get("contextName");
            String kontext = contextName != null ? contextName : getControl().getCaption();
            // Without a stored context name, the "default" caption maps back to the empty context.
            if (contextName == null && kontext.equalsIgnoreCase("default"))
                kontext = "";

            PackageInfo[] packages = getPackageInfoForContext(packageInfos,kontext);
            
            if (packages != null && packages.length > 0) {
                
                Arrays.sort(packages, new PackageInfoNameComparator());
                
                // insert packages into the tree
                for (int i = 0; i < packages.length; i++) {
                    // Package item and control names extend this item's name with the index, as in
                    // name_p2 and name_p_control_2.
                    TreeItem packageItem = new TreeItem(context, getName() + "_p" + i,
                            packages[i].pckg.name, "applications.PackageDetailTask", 0);
                    Control packageControl = new Control(context);
                    packageControl.setName(getName() + "_p_control_" + i);
                    packageControl.setCaption(packages[i].pckg.name);
                    packageControl.setLabel(packages[i].pckg.name);
                    packageControl.addParameter("packageObject", packages[i].pckg);
                    packageControl.setTargetTaskId(PackageDetailTask.ID);
                    packageControl.setTargetDepth(0);
                    
                    packageItem.setControl(packageControl);
                    packageItem.setParent(this);
                    this.addItem(packageItem);
                }

            }
        } catch (Exception e) {
            // Failures are logged and swallowed; items added before the failure stay in the tree.
            cat.error(e.getLocalizedMessage());
        }
    }

    /**
     * Orders PackageInfo entries by package name with String.compareTo, so the ordering is
     * case-sensitive.
     */
    private static class PackageInfoNameComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            PackageInfo pi1 = (PackageInfo) o1;
            PackageInfo pi2 = (PackageInfo) o2;
            return pi1.pckg.name.compareTo(pi2.pckg.name);
        }

        public boolean equals(Object o) {
            return o.equals(this);
        }
    }

}
