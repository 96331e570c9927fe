/*
 * Shows a runtime admin service instance (name, context, target namespace) and can offer buttons
 * that change its state. When state control is enabled and instance info is present, the state is
 * shown as text, and the numeric state code selects which of the enable, disable or kill controls
 * appears. Each control carries SERVICE_INSTANCE_STATE with one of the ENABLE, DISABLE or KILL
 * codes as a request parameter, so the page handling the click can tell which action was chosen.
 * The child list is rebuilt from scratch on every initialization.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import org.ixretia.wasp.admin.ServiceInstance;
import org.ixretia.wasp.admin.ServiceInstanceInfo;
import org.ixretia.wasp.webservice.ServiceState;

/**
 * WebBean for ServiceObject.
 */
public class ServiceObjectBean extends WebBeanImpl {
    /**
     * Admin-side ServiceInstance, not the deployment-descriptor type; its public fields are read
     * directly.
     */
    private ServiceInstance serviceInstance;
    /**
     * Public as well as exposed through accessors; the state section is built only when this is
     * true and serviceInstanceInfo is set.
     */
    public boolean showStateControl = false;
    private ServiceInstanceInfo serviceInstanceInfo = null;
    /**
     * Request parameter key that the state controls attach; its value is ENABLE, DISABLE or KILL.
     */
    public static final String SERVICE_INSTANCE_STATE = "SERVICE_INSTANCE_STATE";
    public static final String ENABLE = "1";
    public static final String DISABLE = "2";
    public static final String KILL = "3";

    /**
     * Constructor.
     * @param anContext   
     */
    public ServiceObjectBean(final Context anContext) {
        super(anContext);
    }

    public boolean isShowStateControl() {
        return showStateControl;
    }

    public void setShowStateControl(boolean anShowStateControl) {
        showStateControl = anShowStateControl;
    }

    public ServiceInstanceInfo getServiceInstanceInfo() {
        return serviceInstanceInfo;
    }

    /**
     * Set ServiceInstanceInfo.
     */
    public void setServiceInstanceInfo(ServiceInstanceInfo anServiceInstanceInfo) {
        serviceInstanceInfo = anServiceInstanceInfo;
    }

    public ServiceInstance getServiceInstance() {
        return serviceInstance;
    }

    public void setServiceInstance(ServiceInstance anServiceInstance) {
        serviceInstance = anServiceInstance;
    }

    protected void initializeBean(final Context anContext, Object anValue) throws InitializationException {
        // Clears earlier children first, so initializing the same bean again does not add a second
        // copy of every group and control.
        childList.clear();
        if (serviceInstance != null) {
            Group serviceInstanceGroup = new Group(anContext);
            serviceInstanceGroup.setName("serviceInstanceGroup");
            serviceInstanceGroup.setCaption("ServiceInstance");
            addWebBean(serviceInstanceGroup);

            WebBeanValue nameBean = new WebBeanValue(anContext);
            nameBean.setCaption("name"); //$NON-NLS-1$
            nameBean.setName("name");
            // Name, context and target namespace are always added, with no null checks on the
            // field values.
            nameBean.setValue(serviceInstance.name);
            serviceInstanceGroup.addWebBean(nameBean);
            WebBeanValue contextBean = new WebBeanValue(anContext);
            contextBean.setCaption("context"); //$NON-NLS-1$
            contextBean.setName("context");
            contextBean.setValue(serviceInstance.context);
            serviceInstanceGroup.addWebBean(contextBean);
            WebBeanValue targetNamespaceBean = new WebBeanValue(anContext);
            targetNamespaceBean.setCaption("targetNamespace"); //$NON-NLS-1$
            targetNamespaceBean.setName("targetNamespace");
            targetNamespaceBean.setValue(serviceInstance.targetNamespace);
            serviceInstanceGroup.addWebBean(targetNamespaceBean);

            // Both conditions are required; with either missing, only the three identity rows are
            // shown.
            if (showStateControl && serviceInstanceInfo != null) {
                WebBeanValue serviceStateValue = new WebBeanValue(anContext);
                serviceStateValue.setName("serviceStateValue");
                serviceStateValue.setCaption("State");
                // ServiceState.stringValue converts the numeric state into the text shown in the
                // State row.
                serviceStateValue.setValue(ServiceState.stringValue(serviceInstanceInfo.state));
                serviceInstanceGroup.addWebBean(serviceStateValue);

                int currentState = serviceInstanceInfo.state;

                // The three code sets (8 or 4, 2 or 1, 32 or 64) do not overlap, so at most one
                // control is added; any other code shows only the state row.
                if ((currentState == 8) || (currentState == 4)) {
                    Control disableService = new Control(anContext);
                    disableService.setName("currentState");
                    disableService.setLabel("Disable Service");
                    // Attaches a client-side "confirmAction" check with the key
                    // CONFIRM_DISABLE_SERVICE; the enable control has no such check.
                    disableService.addJavaScriptChecker(null, "confirmAction", "CONFIRM_DISABLE_SERVICE");
                    disableService.addParameter(SERVICE_INSTANCE_STATE, DISABLE);
                    serviceInstanceGroup.addWebBean(disableService);
                }

                if ((currentState == 2) || (currentState == 1)) {
                    Control enableService = new Control(anContext);
                    // The enable and disable controls share the name "currentState" and differ
                    // only in the parameter value they send.
                    enableService.setName("currentState");
                    enableService.setLabel("Enable Service");
                    enableService.addParameter(SERVICE_INSTANCE_STATE, ENABLE);
                    serviceInstanceGroup.addWebBean(enableService);
                }

                if ((currentState == 32) || (currentState == 64)) {
                    Control killService = new Control(anContext);
                    killService.setName("killService");
                    killService.setLabel("Kill Service");
                    killService.addParameter(SERVICE_INSTANCE_STATE, KILL);
                    // Like disable, kill asks for confirmation, here with the key
                    // CONFIRM_KILL_SERVICE.
                    killService.addJavaScriptChecker(null, "confirmAction", "CONFIRM_KILL_SERVICE");
                    serviceInstanceGroup.addWebBean(killService);
                }

            }
        }
        // Base initialization runs last, over the freshly rebuilt child list.
        super.initializeBean(anContext, anValue);
    }
}
