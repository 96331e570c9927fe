/*
 * Fills a preferences navigation tree with security entries, which it reads from the current
 * server's admin service. When initWebBeanFromConfig runs, it fetches the preference metadata and
 * sorts it by name. It then adds one child per matching security entry, each carrying a control
 * from createControl that opens the server preferences task on the matching tab. An entry named
 * SecurityProviders becomes a nested bean of this same class, whose name contains
 * "securityproviders". That nested bean lists only entries of the provider-preferences type, while
 * the outer bean lists the rest.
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

public class SPSecurityTreeBean extends TreeItem {
    static Category cat = Category.getCategory((SPSecurityTreeBean.spSecurityTreeBeanClass==null?(SPSecurityTreeBean.spSecurityTreeBeanClass = classForName("com.ixretia.wasp.management.console.web.webbean.SPSecurityTreeBean")):SPSecurityTreeBean.spSecurityTreeBeanClass).getName());

    public SPSecurityTreeBean(Context context, String name, String caption, String targetTaskId, Integer targetDepth) {
        super(context, name, caption, targetTaskId, targetDepth);
    }

    public void initWebBeanFromConfig() {
        // Children are built only when a target task is set, and on a secure server only after the
        // domain is logged in; otherwise the tree stays empty.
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
                // Sorting happens before numbering, so the index i in item and control names is
                // the position in name order, ignoring case.
                Arrays.sort(pmd, prefMetaDataComparator);
                for (int i = 0; i < pmd.length; i++) {
                    // Keeps security and security-provider preference types but skips the
                    // SecurityPreferences entry itself, ignoring case.
                    if( (pmd[i].type.lastIndexOf("securityPreferences") >= 0 || pmd[i].type.lastIndexOf("securityProviderPreferences") >= 0) && !pmd[i].name.equalsIgnoreCase("SecurityPreferences")) {
                        String securityName = pmd[i].name;
                        // Drops the eight-character "Security" prefix for the caption, e.g.
                        // "SecurityProviders" becomes "Providers"; the case-sensitive check leaves
                        // other spellings whole.
                        if(securityName.startsWith("Security")) securityName = securityName.substring(8);
                        // The check on this bean's name stops the nested providers bean from
                        // creating yet another level for the same entry.
                        if ( pmd[i].name.equalsIgnoreCase("SecurityProviders") && getName().lastIndexOf("securityproviders") < 0) {
                            SPSecurityTreeBean securityItem = new SPSecurityTreeBean(context, "securityproviders" + i, securityName, ServerPreferencesMainTask.ID, new Integer(0));
                            securityItem.setControl(createControl(pmd[i].name, new Integer(i)));
                            securityItem.setParent(this);
                            addItem(securityItem);
                        } else if (((getName().lastIndexOf("securityproviders") < 0 && pmd[i].type.lastIndexOf("securityProviderPreferences") < 0) || (getName().lastIndexOf("securityproviders") >= 0 && pmd[i].type.lastIndexOf("securityProviderPreferences") >= 0))) {
                            TreeItem securityItem = new TreeItem(context, "securitypref" + i, securityName, ServerPreferencesMainTask.ID, 0);
                            securityItem.setControl(createControl(pmd[i].name, new Integer(i)));
                            securityItem.setParent(this);
                            addItem(securityItem);

                        }
                    }
                }
            } catch (Exception e) {
                // Any failure is logged and swallowed, leaving whatever children were already
                // added.
                cat.error(e.getLocalizedMessage());
            }
        }
    }
    /**
     * The control selects the SECURITY main tab and the sub-tab named by the metadata name, and
     * navigates within ServerPreferencesMainTask.
     */
    private Control createControl(String name, Integer i) {
                Control securityControl = new Control(context);
                securityControl.setName("control_securitypref" + i);
                securityControl.setCaption(name);
                securityControl.setTargetTaskId(ServerPreferencesMainTask.ID);
                securityControl.addParameter("sptabs.activeTab", "SECURITY");
                securityControl.addParameter("SECURITY.activeTab", name);
                securityControl.setActionName("TAB_NAVIGATE_ACTION");
                securityControl.setTargetDepth(0);
                return securityControl;
    }
    static Class spSecurityTreeBeanClass;
    static Class adminServiceClass;
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
