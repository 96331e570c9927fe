package com.ixretia.wasp.management.console.web.webbean;

import com.garnetor.debug.Category;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.StaticLink;

/**
 * This bean is used to open help in the "help" browser frame. If no base url of help is specified
 * only log warning is written.
 */
public class HelpBean extends StaticLink {

    private Category cat = Category.getCategory(ContextHelpBean.class.getName());
    public static final String HELP_BEAN = "HELP_BEAN";
    public static final String HELP_BASE_LOCATION = "HELP_BASE_LOCATION";

    /**
     * Private, so instances come only from getHelpBean.
     */
    private HelpBean(Context context) {
        super(context);
        setTargetFrame("help");
    }

    /**
     * One bean per context, stored under HELP_BEAN. Synchronized on the class, so concurrent first
     * calls create only one.
     */
    public static synchronized HelpBean getHelpBean(Context context) {
        HelpBean helpBean = (HelpBean) context.getValue(HELP_BEAN);

        if (helpBean == null) {
            helpBean = new HelpBean(context);
            helpBean.setHint("Ixretia Server Documentation");
            helpBean.setCaption("Ixretia Server Documentation");

            context.putValue(HELP_BEAN, helpBean);
        }

        return helpBean;
    }

    public String getHelpBaseLocation() {
        // get base location of documentation

        return context.getResourceBundle().getString(HELP_BASE_LOCATION);
    }

    protected void initializeBean(Context context, Object info) throws InitializationException {

        // The location comes from the resource bundle under the HELP_BASE_LOCATION key.
        String helpBaseLocation = getHelpBaseLocation();

        // A value equal to the key itself counts as unset. Then no target URL is set and the base
        // class is not initialized.
        if (HELP_BASE_LOCATION.equals(helpBaseLocation)) {
            // help is not specified
            cat.warn("HELP_BASE_LOCATION property with Ixretia Server Documentation root must be specified in resource.properties");
            return;
        }

        setTargetUrl(helpBaseLocation);

        super.initializeBean(context, info);
    }
}
