/*
 * Builds the security submenu as a group of navigation controls, one per "addControl" action in
 * this bean's web bean configuration, and tracks which control is active. The active control's
 * name arrives as a request parameter, is saved to and restored from the global session, and is
 * carried as a parameter on every control so the next request knows it. The matching control is
 * disabled so the current page cannot be re-selected.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.task.pstore.Keys;
import com.ixretia.wasp.management.console.web.task.pstore.Users;
import com.ixretia.web.Context;
import com.ixretia.web.config.WebBeanConfig;
import com.ixretia.web.config.WebBeanConfigurator;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBean;
import com.ixretia.web.webbean.WebBeanImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Security submenu; its Control WebBeans are built from the web bean configuration.
 */
public class SecuritySubMenu extends WebBeanImpl implements WebBean {
    private static Category cat = Category.getCategory(SecuritySubMenu.class.getName());

    /**
     * Name of the control for the page currently shown; the same key is used for the request
     * parameter and the global session entry.
     */
    private String activeControl;

    public static final String nSECURITY_SUBMENU = "SecuritySubMenu";

    public static final String cSECURITY_SUBMENU = "Security Menu";
    public static final String lUSER_STORE = "Database of Identities";
    public static final String lKEY_STORE = "Key Store";
    public static final String lSECURITY = "Security";

    public static final String nUSER_STORE = "UserStore";
    public static final String nKEY_STORE = "KeyStore";
    public static final String nSECURITY_PROVIDERS = "Security";

    public static final String parACTIVE_CONTROL = "securitySubMenu.activeControl";

    public static final String tUSER_STORE = Users.ID;
    public static final String tKEY_STORE = Keys.ID;


    /**
     * Shared by all instances: maps each control's bean name to its target task id as configured.
     */
    public static final HashMap mapping = new HashMap();

    private WebBean menu;

    public SecuritySubMenu(Context context) {
        super(context);
        setParseAble(true);
    }

    /**
     * Returns without effect until initializeBean has created the menu group, so it must run after
     * the group exists.
     */
    public void initWebBeanFromConfig() {
        WebBeanConfig.WebBean wbc = getWebBeanConfig();
        if (wbc == null || menu == null)
            return;
        WebBeanConfig.Action[] actions = wbc.getAction();
        if (actions == null)
            return;
        for (int i = 0; i < actions.length; i++) {
            WebBeanConfig.Action a = actions[i];
            // Actions of other types are ignored.
            if (a.getType().equals("addControl")) {
                Map props = WebBeanConfigurator.getWebBeanActionProperties(a);
                Control ctrl = new Control(context);
                String beanName = props.get("beanName").toString();
                String taskId = props.get("taskId").toString();
                ctrl.setName(beanName);
                ctrl.setTargetTaskId(taskId);
                ctrl.setLabel(props.get("label").toString());
                // Each control gets a target depth of 1 before it is added to the menu.
                ctrl.setTargetDepth(1);
                prepareControl(ctrl);
                // Clicking a control sends its own name as the active-control parameter, which the
                // next initialization picks up.
                ctrl.addParameter(parACTIVE_CONTROL, ctrl.getName());
                menu.addWebBean(ctrl);
                // A bean name is added only when it has no task id yet, so later actions with the
                // same name do not replace it.
                if (mapping.get(beanName) == null) {
                    synchronized (mapping) {
                        mapping.put(beanName, taskId);
                    }
                }
            }
        }
    }

    protected void initializeBean(Context context, Object source) throws InitializationException {
        childList.clear();

        // A request parameter overrides the value restored by loadState; without one, the stored
        // value stays, e.g. a request with securitySubMenu.activeControl=KeyStore makes KeyStore
        // active and disables that control.
        String anchor = context.getParams().getParameter(parACTIVE_CONTROL);
        if (anchor != null) {
            activeControl = anchor;
        }

        menu = new Group(context);
        menu.setName(nSECURITY_SUBMENU);
        menu.setCaption(cSECURITY_SUBMENU);

        addWebBean(menu);

        initWebBeanFromConfig();

        super.initializeBean(context, source);
    }


    /**
     * Persists the active control in the global session so it survives across tasks.
     */
    public void saveState() {
        context.getGlobalSession().putValue(parACTIVE_CONTROL, activeControl);
        super.saveState();
    }

    public void loadState() {
        activeControl = (String) context.getGlobalSession().getValue(parACTIVE_CONTROL);
        super.loadState();
    }

    private void prepareControl(Control c) {
        // Disabling happens only for an exact, case-sensitive name match with activeControl.
        if (c != null && c.getName() != null && c.getName().equals(activeControl)) {
            c.setDisabled(true);
        }
    }

    public String getActiveControl() {
        return activeControl;
    }

    /**
     * Also disables the named control in an already built menu; if the menu or the control is not
     * found, only the field changes.
     */
    public void setActiveControl(String activeControl) {
        this.activeControl = activeControl;

        WebBean group = getChildByName(nSECURITY_SUBMENU);
        if ( group == null ) {
            return;
        }
        Control ctrl = (Control) ((Group) group).getChildByName(activeControl);
        if ( ctrl == null ) {
            return;
        }
        ctrl.setDisabled(true);
    }
}
