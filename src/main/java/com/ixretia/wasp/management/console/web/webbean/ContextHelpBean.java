package com.ixretia.wasp.management.console.web.webbean;

import com.garnetor.debug.Category;
import com.ixretia.web.Context;
import com.ixretia.web.TaskDispatcher;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.StaticLink;

/**
 * Link opened in the "help" frame. There is one instance per Context, obtained through
 * getContextHelpBean rather than the private constructor.
 */
public class ContextHelpBean extends StaticLink {

  private Category cat = Category.getCategory(com.ixretia.wasp.management.console.web.webbean.ContextHelpBean.class.getName());
  public static final String CONTEXT_HELP_BEAN = "CONTEXT_HELP_BEAN";
  public static final String HELP_BASE_LOCATION = "HELP_BASE_LOCATION";
  String contextHelpUrl = null;

  private ContextHelpBean(Context context) {
    super(context);
    setTargetFrame("help");
  }

  /**
   * Synchronized on the class, so two concurrent callers cannot each create a bean and overwrite
   * each other's stored instance.
   */
  public static synchronized ContextHelpBean getContextHelpBean(Context context) {
    ContextHelpBean bean = (ContextHelpBean) context.getValue(CONTEXT_HELP_BEAN);
    if (bean == null) {
      bean = new ContextHelpBean(context);
      context.putValue(CONTEXT_HELP_BEAN, bean);
    }
    return bean;
  }

  public String getContextHelpUrl() {
    return contextHelpUrl;
  }
  /**
   *  Set the context-specific help url.
   *
   *@param  contextHelpUrl  The new contextHelpUrl value
   */
  public void setContextHelpUrl(String contextHelpUrl) {
    this.contextHelpUrl = contextHelpUrl;
  }

  /**
   *  Gets the help location base directory. This is the path to the default help page target.
   *
   *@return    The helpBaseLocation value
   */
  public String getHelpBaseLocation() {
    return context.getResourceBundle().getString(HELP_BASE_LOCATION);
  }

  protected void initializeBean(Context context, Object parentBean) throws InitializationException {
    String helpBase = getHelpBaseLocation();
    // A lookup that returns the key itself is treated as "not configured". No target URL is set,
    // and the superclass initialization is skipped.
    if (HELP_BASE_LOCATION.equals(helpBase)) {
      cat.warn("HELP_BASE_LOCATION property with Ixretia Server Documentation root must be specified in resource.properties");
      return;
    }
    // An explicitly set URL is used as is, without the help base prefix. Otherwise the URL is
    // derived from the current task.
    if (contextHelpUrl == null) {
      // determine help relative url from resources based on current task id
      String taskID = TaskDispatcher.getCurrentTask(context);
      // For example, task id "applications.DeploymentTask" looks up
      // "applications.DeploymentTask_ctxhelp". A found value is appended to helpBase, so it must
      // be relative to it.
      String helpId = taskID + "_ctxhelp";
      String helpURL = context.getResourceBundle().getString(helpId);
      // no help available - set start page
      if (helpId.equals(helpURL)) {
        setTargetUrl(helpBase);
      } else {
        setTargetUrl(helpBase + helpURL);
      }
    } else {
      // context help is already set - set the url
      setTargetUrl(contextHelpUrl);
    }
    super.initializeBean(context, parentBean);
  }

}
