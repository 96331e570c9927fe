/*
 * Renders and handles the console page that shows and edits the security provider settings of one
 * service endpoint. processPage takes the endpoint from the request or, failing that, from the
 * local session. It keeps a BindingSecurityWrapper cached in the local session between requests
 * and builds it from the admin services when absent. The request's action parameter then switches
 * the wrapper between default and custom mode or saves it, and the page is built as a read-only
 * default view or an editable custom view bound to the wrapper through the form. saveSettings
 * writes the wrapper to the admin service and drops the cached wrapper, so the next request
 * reloads it from the server.
 */
package com.ixretia.wasp.management.console.web.task.applications;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.data.BindingSecurityWrapper;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.wasp.management.console.web.webbean.SecurityProvidersBean;
import com.ixretia.wasp.management.console.web.webbean.datatype.TypeUrl;
import com.ixretia.web.Context;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.SelectOne;
import com.ixretia.web.webbean.WebBeanValue;
import com.ixretia.web.webbean.datatype.DataType;
import com.ixretia.web.webbean.datatype.TypeBoolean;
import com.ixretia.web.webbean.datatype.TypeString;

import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.SecurityInfoService;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.admin.security.SecurityProviderInfo;
import org.ixretia.wasp.mgmt.AdminService;

public class ServiceSecurityTask extends ApplicationsTask {

  /**
   * Logging category named after this class; the Class object is resolved once through loadClass
   * and kept in serviceSecurityTaskClass.
   */
  protected static Category cat = Category.getCategory((ServiceSecurityTask.serviceSecurityTaskClass == null ? ServiceSecurityTask.serviceSecurityTaskClass = loadClass("com.ixretia.wasp.management.console.web.task.applications.ServiceSecurityTask") : ServiceSecurityTask.serviceSecurityTaskClass).getName());

  public static String ID = "applications.ServiceSecurityTask";
  // TASK state
  public static String  SECURITY_PROVIDER_NAMES  = "SECURITY_PROVIDER_NAMES";
  /**
   * Used both as the request parameter object name and as the local session key, so an endpoint
   * passed once stays available on later requests of the same session.
   */
  public static String  SERVICE_ENDPOINT_OBJECT  = "SERVICE_ENDPOINT_OBJECT";
  /**
   * Local session key of the cached wrapper; removed on ACTION_REFRESH_PAGE and after every
   * saveSettings call, which forces a fresh load from the server.
   */
  public static String  SERVICE_SECURITY_WRAPPER = "SERVICE_SECURITY_WRAPPER";
  /**
   * Action names set on the buttons built below and matched against the request's action
   * parameter.
   */
  private static final String ACTION_CUSTOM = "ACTION_CUSTOM";

  private static String ACTION_APPLY = "ACTION_APPLY";
  private static String ACTION_RESET = "ACTION_RESET";

  //----------------------------------------------------------------------------
  //  Superclass task methods.
  //----------------------------------------------------------------------------

  public void processPage() throws WebException {

    // If the superclass step fails, the page shows only the error bean, the form is initialized
    // without a bean, and nothing below runs.
    try {
      super.processPage();
    } catch (WebException e) {
      ErrorBean errorBean = new ErrorBean(context);
      errorBean.setException(e);
      context.resetIdGenerator();
      this.container.getMainGroup().addWebBean(errorBean);
      form.initialize(context, null);
      return;
    }

    final AdminService adminService = (AdminService) dm.getCurrentServer().getApi((adminServiceClass == null ? adminServiceClass = loadClass("org.ixretia.wasp.mgmt.AdminService") : adminServiceClass));

    final String action = request.getParameter("action");
    // get ServiceEndpoint...
    ServiceEndpoint endpoint = (ServiceEndpoint) request.getParameterAsObject(SERVICE_ENDPOINT_OBJECT);

    // A request-supplied endpoint wins and replaces the session copy; without one, the page falls
    // back to the endpoint remembered from an earlier request.
    if (endpoint == null) {
      endpoint = (ServiceEndpoint) localSession.getValue(SERVICE_ENDPOINT_OBJECT);
    } else {
      localSession.putValue(SERVICE_ENDPOINT_OBJECT, endpoint);
    }

    if (endpoint == null) {
      throw new WebException("Illegal page call, endpoint is NULL");
    }

    // Get security settings wrapper
    BindingSecurityWrapper wrapper = null;

    // Dropping the cache here makes the block below rebuild the wrapper from the current server
    // state.
    if ("ACTION_REFRESH_PAGE".equals(action)) {
      localSession.removeValue(SERVICE_SECURITY_WRAPPER);
    }

    wrapper = (BindingSecurityWrapper) localSession.getValue(SERVICE_SECURITY_WRAPPER);

    // Built only when no cached wrapper exists; any failure while querying the services shows the
    // error and ends processing before the page is built, leaving nothing cached.
    if (wrapper == null) {
      try {
        final SecurityInfoService defaultSecurityInfo = (SecurityInfoService)dm.getCurrentServer().getApi((securityInfoServiceClass == null ? securityInfoServiceClass = loadClass("org.ixretia.wasp.admin.SecurityInfoService") : securityInfoServiceClass), false);

        final String[] acceptingProvidersNames = adminService.getAcceptingSecurityProviders(endpoint);
        final String initiatingProviderName = adminService.getInitiatingSecurityProvider(endpoint);
        final SecurityProviderInfo[] allProviders = defaultSecurityInfo.getSecurityProviders();
        boolean authRequired = adminService.isAuthorizationRequired(endpoint);

        wrapper = new BindingSecurityWrapper(allProviders, acceptingProvidersNames, initiatingProviderName, authRequired, context);

        // endpoint without own providers uses the defaults
        if (acceptingProvidersNames == null && initiatingProviderName == null) {
          wrapper.setDefault(true);
        }

        localSession.putValue(SERVICE_SECURITY_WRAPPER, wrapper);
      } catch (Exception e) {
        ErrorBean error = new ErrorBean(context);
        error.setException(e);
        this.container.getMainGroup().addWebBean(error);
        form.initialize(context, null);
        return;
      }
    }

    // Only switches the cached wrapper to custom mode, which makes the editable view below appear;
    // nothing is written to the server until ACTION_APPLY.
    if (ACTION_CUSTOM.equals(action)) {
      // set defaults to false, because user decide to use custom settings
      wrapper.setDefault(false);
      // fill out forms

      form.initialize(context, wrapper);

    }

    // Reset marks the wrapper as default and saves at once; a failure is logged and shown, but the
    // page is still built.
    if (ACTION_RESET.equals(action)) {
      wrapper.setDefault(true);

      try {
        saveSettings(context, adminService, endpoint, wrapper);
      } catch (Exception e) {
        cat.error(e);
        String messageAux = e.getMessage();
        if (messageAux != null) {
          // Keeps only the text before the first newline followed by "==="; for "Bad provider\n===
          // details" the message becomes "Bad provider". An index of 0 or -1 leaves the message
          // whole.
          int index = messageAux.indexOf("\n===");
          if (index > 0) {
            messageAux = messageAux.substring(0, index);
          }
        }

        final ErrorBean error = new ErrorBean(context);
        error.setErrorMessage(messageAux);
        this.container.getMainGroup().addWebBean(error);
      }

      form.initialize(context, wrapper);

    }

    // build the page form
    Group main = this.container.getMainGroup();

    Group endpointgroup = new Group(context);
    endpointgroup.setName("endpointGroup");
    endpointgroup.setCaption("Service Security Settings");
    main.addWebBean(endpointgroup);

    WebBeanValue endpointPath = new WebBeanValue(context);
    endpointPath.setCaption("Endpoint");

    DataType dataType = new TypeUrl(context);
    endpointPath.setValue(dataType.objectToWeb(endpoint));
    endpointgroup.addWebBean(endpointPath);

    // A boolean selector with the single value "true" and an empty label, bound to the wrapper's
    // authorizationRequired property; it appears in both views.
    SelectOne authSel = new SelectOne(context);
    authSel.setName("authorizationRequired");
    authSel.setCaption("Authorization Required");
    authSel.setPropertyName("authorizationRequired");
    authSel.setDataType(new TypeBoolean());
    authSel.setValues(new String[]{"true"});
    authSel.setLabels(new String[]{""});

    endpointgroup.addWebBean(authSel);

    // The default view shows the providers read-only and offers a switch to custom settings. The
    // custom view makes them editable, adds the initiating provider choice and offers a reset to
    // defaults.
    if (wrapper.isDefault()) {
      // default issue --->
      WebBeanValue txt = new WebBeanValue(context);
      txt.setValue("This service uses default security providers.");
      txt.setName("securityProvidersStatus");
      main.addWebBean(txt);

      SecurityProvidersBean providers = new SecurityProvidersBean(context);
      providers.setName("securityProviders");
      providers.setEditable(false);
      main.addWebBean(providers);

      Control back = new Control(context);
      back.setLabel("GL_Back");
      // Targets the session stack depth one below the current one.
      back.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
      main.addWebBean(back);

      // apply button
      Control applyButton = new Control(context);
      applyButton.setActionName(ACTION_APPLY);
      applyButton.setLabel("Save Changes");
      main.addWebBean(applyButton);

      // The custom switch exists only in the default view, just as the reset button exists only in
      // the custom view.
      Control customButton = new Control(context);
      customButton.setActionName(ACTION_CUSTOM);
      customButton.setLabel("Custom Security Providers");
      main.addWebBean(customButton);
    } else {
      // custom issue
      SecurityProvidersBean providers = new SecurityProvidersBean(context);
      providers.setName("securityProviders");
      providers.setEditable(true);
      providers.setShowProviderPreferences(true);
      main.addWebBean(providers);

      Group initiatinggroup = new Group(context);
      initiatinggroup.setName("initiatingGroup");
      initiatinggroup.setCaption("Initiating Security Provider Settings");
      main.addWebBean(initiatinggroup);

      // choice of initiating provider
      SelectOne intPr = new SelectOne(context);
      intPr.setName("initiatingProviderName");
      intPr.setCaption("Initiating Security Provider");
      intPr.setPropertyName("initiatingProviderName");
      // Null maps to NONE_PROVIDER in both directions, so an unset initiating provider shows as
      // that entry, which is also the select's default.
      DataType type = new TypeString();
      type.setNullWebValue(BindingSecurityWrapper.NONE_PROVIDER);
      type.setNullObjectValue(BindingSecurityWrapper.NONE_PROVIDER);
      intPr.setDataType(type);

      // Every known provider name serves as both value and label.
      intPr.setValues(wrapper.getAllProviderNames());
      intPr.setLabels(wrapper.getAllProviderNames());
      intPr.setDefaultValue(BindingSecurityWrapper.NONE_PROVIDER);

      initiatinggroup.addWebBean(intPr);

      Control back = new Control(context);
      back.setLabel("GL_Back");
      back.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
      main.addWebBean(back);

      // apply button
      Control applyButton = new Control(context);
      applyButton.setActionName(ACTION_APPLY);
      applyButton.setLabel("Save Changes");
      main.addWebBean(applyButton);

      Control resetButton = new Control(context);
      resetButton.setActionName(ACTION_RESET);
      resetButton.setLabel("Use Default Security Providers");
      main.addWebBean(resetButton);
    }

    // end default form

    form.initialize(context, wrapper);

    // Apply parses the submitted form into the wrapper only after the controls are added and the
    // form is initialized with it. The form is initialized again after saving so the page reflects
    // the saved values or shows the error.
    if (ACTION_APPLY.equals(action)) {
      form.parse(context);
      try {
        saveSettings(context, adminService, endpoint, wrapper);
      } catch (Exception e) {
        cat.error(e);
        final ErrorBean error = new ErrorBean(context);
        error.setException(e);
        this.container.getMainGroup().addWebBean(error);
      }

      form.initialize(context, wrapper);
    }
  }

  /**
   * Writes the authorization flag in both modes. In default mode both provider settings are set to
   * null, the same state that makes a freshly loaded wrapper default. In custom mode, a null or
   * empty accepting list is written as {"no"} and a null initiating name as "no".
   */
  private static void saveSettings(Context context, AdminService adminService, ServiceEndpoint endpoint, BindingSecurityWrapper wrapper) throws AdminServiceException {
    if (wrapper.isDefault()) {
      adminService.setInitiatingSecurityProvider(endpoint, null);
      adminService.setAcceptingSecurityProviders(endpoint, null);
      adminService.setAuthorizationRequired(endpoint, wrapper.getAuthorizationRequired());
    } else {
      adminService.setAuthorizationRequired(endpoint, wrapper.getAuthorizationRequired());

      String[] acceptingProviders = wrapper.getAcceptingSecurityProviders();

      if (acceptingProviders != null && acceptingProviders.length > 0) {
        adminService.setAcceptingSecurityProviders(endpoint, acceptingProviders);
      } else {
        adminService.setAcceptingSecurityProviders(endpoint, new String[]{"no"});
      }

      String initiatingName = wrapper.getInitiatingProviderName();
      if (initiatingName == null) {
        adminService.setInitiatingSecurityProvider(endpoint, "no");
      } else {
        adminService.setInitiatingSecurityProvider(endpoint, initiatingName);
      }
    }

    // Clearing the cache makes the next request rebuild the wrapper from the server; the caller
    // still holds and renders its own reference.
    context.getLocalSession().removeValue(SERVICE_SECURITY_WRAPPER);
  }



  /**
   * Class objects filled on first use by the lazy lookups above.
   */
  static Class serviceSecurityTaskClass;
  static Class adminServiceClass;
  static Class securityInfoServiceClass;

  /**
   * Resolves a class by name for the cached Class fields; a missing class becomes the unchecked
   * NoClassDefFoundError, so the static initializer and callers need no checked handling.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
