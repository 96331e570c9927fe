/*
 * Base task for the applications pages. It adds the applications menu to the left group and
 * initializes the form. It then rethrows any Throwable stored in the context under EXCEPTION as a
 * WebException, which the subclasses shown catch and render as an ErrorBean.
 */
package com.ixretia.wasp.management.console.web.task.applications;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.webbean.ApplicationsMenuBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Group;

public class ApplicationsTask extends SecureDomainConsoleTask {
	
    /**
     * Logging category named after this class.
     */
    static Category cat = Category.getCategory(ApplicationsTask.class.getName());
    /**
     * task id
     */
    public static String ID = "applications.ApplicationsTask";
    /**
     * information for DeployTask to show
     */
    public static final String DEPLOY_TASK = "DEPLOY_TASK";
    /**
     * local session key
     */
    public static final String CONTEXT_NAME = "contextName";
    /**
     * session attribute keys
     */
    public static final String PACKAGE_OBJECT = "packageObject";
    /**
     * session attribute keys
     */
    public static final String SELECTED_CONTEXT = "SELECTED_CONTEXT";
    /**
     * session key
     */
    public static final String SERVICE_ENDPOINT_INFO_OBJECT = "serviceEndpointObject";
    /**
     * session key
     */
    public static final String SERVICE_OBJECT = "serviceObject";
    /**
     * exception key
     */
    public static final String EXCEPTION = "EXCEPTION";

    /**
     * This method processes the page template
     *
     * @exception com.ixretia.web.WebException a WebException
     */
    public void processPage() throws WebException {
	 Group left = container.getLeftGroup();
	 ApplicationsMenuBean applicationsMenuBean = new ApplicationsMenuBean(context);
	 applicationsMenuBean.setName("applicationsMenu");
	 left.addWebBean(applicationsMenuBean);
	 // Initialized before the exception check, so the menu exists even when this method throws.
	 form.initialize(context, null);
	 Throwable throwable = (Throwable) context.getValue(EXCEPTION);
	 if(throwable != null) {
	     // Wrapping keeps the original Throwable as the cause of the WebException that subclasses
	     // display.
	     throw new WebException(throwable);
	 }
    }
}
