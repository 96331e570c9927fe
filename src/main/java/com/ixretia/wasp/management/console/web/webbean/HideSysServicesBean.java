package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;

/**
 *  This bean is used for hide or show system services.
 *  If the ACTION_HIDE_SYSTEM_SERVICES action is set then HIDE_SYSTEM_SERVICES is put into session
 *  If the ACTION_SHOW_SYSTEM_SERVICES action is set then HIDE_SYSTEM_SERVICES is removed from session
 *
 */
public class HideSysServicesBean extends WebBeanImpl {

    public static final String ACTION_HIDE_SYSTEM_SERVICES = "ACTION_HIDE_SYSTEM_SERVICES";
    public static final String ACTION_SHOW_SYSTEM_SERVICES = "ACTION_SHOW_SYSTEM_SERVICES";


    /**
     * The action parameter is applied to the session here, so the flag is already updated when
     * initializeBean reads it.
     */
    public HideSysServicesBean(Context context) {
        super(context);


        if (ACTION_SHOW_SYSTEM_SERVICES.equals(context.getParams().getParameter("action"))) {
            // Removal is checked before adding. A request carries a single action value, so at
            // most one of the two branches runs.
            context.getHttpSession().removeValue("HIDE_SYSTEM_SERVICES");
        }

        if (ACTION_HIDE_SYSTEM_SERVICES.equals(context.getParams().getParameter("action"))) {

            context.getHttpSession().putValue("HIDE_SYSTEM_SERVICES", "HIDE_SYSTEM_SERVICES");
        }
    }

    protected void initializeBean(Context context, Object info) throws InitializationException {
        // Clearing the children stops re-initialization from adding a second toggle control.
        childList.clear();

        // control for hiding and showing service
        Control control = new Control(context);

        // Any non-null session value counts as hidden. The control then offers the opposite
        // action, showing services again.
        if (context.getHttpSession().getValue("HIDE_SYSTEM_SERVICES") != null) {
            // show services
            control.setName("showSysServices");
            control.setActionName(ACTION_SHOW_SYSTEM_SERVICES);
            control.setLabel("Show System Services");
        } else {
            // hide service
            control.setName("hideSysServices");
            control.setActionName(ACTION_HIDE_SYSTEM_SERVICES);
            control.setLabel("Hide System Services");
        }

        addWebBean(control);

        super.initializeBean(context, info);
    }
}
