/*
 * Shows and edits the IP filter rules of one service endpoint. processPage resolves the endpoint
 * from the request or the local session, applies a pending rule removal and reads the filter
 * settings through the admin service. It then builds the default action, the rule table, an
 * add-rule form and the Back and Add controls. When the add action is posted, the new rule goes to
 * the admin service and the task redirects to itself, so the page is rebuilt with the updated
 * rules.
 */
package com.ixretia.wasp.management.console.web.task.applications;

import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.wasp.management.console.web.webbean.IpFilterRulesBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.SelectOne;
import com.ixretia.web.webbean.WebBeanValue;

import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.IpFilterInfo;
import org.ixretia.wasp.admin.IpFilterRule;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.mgmt.AdminService;

public class ServiceIPFilterTask extends ApplicationsTask {
	public static String ID = "applications.ServiceIPFilterTask";

    /**
     * Key under which the endpoint arrives as a request object and is kept in the local session
     * between page loads.
     */
    public static final String SERVICE_ENDPOINT_OBJECT = "SERVICE_ENDPOINT_OBJECT";

    private static final String ACTION_ADD_RULE = "ACTION_ADD_RULE";

    public void processPage() throws WebException {
        super.processPage();

        // A new endpoint from the request replaces the stored one; otherwise the stored one is
        // reused, as after the redirect that follows adding a rule.
        ServiceEndpoint endpoint = (ServiceEndpoint) request.getParameterAsObject(SERVICE_ENDPOINT_OBJECT);
        if (endpoint == null) {
            endpoint = (ServiceEndpoint)localSession.getValue(SERVICE_ENDPOINT_OBJECT);
        } else {
            localSession.putValue(SERVICE_ENDPOINT_OBJECT,endpoint);
        }
        if (endpoint == null) throw new WebException("Illegal page call, endpoint is NULL");

        Group main = container.getMainGroup();

        String action = request.getParameter("action");

        AdminService adminService = (AdminService) dm.getCurrentServer().getApi(AdminService.class);
        IpFilterRule[] ipFilterRules = null;

        IpFilterInfo ipFilterInfo = null;
        try {
            // Removal runs before the read below, so the table shown already lacks the removed
            // rule. It needs both the action and the rule object.
            if ("ACTION_REMOVE_RULE".equals(action) && request.getParameterAsObject("IP_RULE_OBJECT") != null){
                IpFilterRule[] rule = new IpFilterRule[1];
                rule[0] = (IpFilterRule) request.getParameterAsObject("IP_RULE_OBJECT");
                // command 131072 removes the given rules
                adminService.ipFilterInterceptorControl(endpoint, 131072, false, rule);
            }
            // command 32 reads the filter settings
            ipFilterInfo = adminService.ipFilterInterceptorControl(endpoint, 32, false, null);
            if (ipFilterInfo != null) {
                ipFilterRules = ipFilterInfo.ipFilterRules;
            } else {
                // With no filter info, control is handed back through the task dispatcher's
                // returnFromTask.
                context.getTaskDispatcher().returnFromTask(1, context, context.getPage(), null);
            }
        } catch (AdminServiceException e) {
            // The error is shown but processing goes on. With ipFilterInfo still null, the default
            // action and rule table are skipped while the add form is still built.
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
        }
        if (ipFilterInfo != null) {
            WebBeanValue defaultAllowedVal = new WebBeanValue(context);
            defaultAllowedVal.setName("defaultAllowed");
            defaultAllowedVal.setCaption("Default Action");
            if (ipFilterInfo.allowedByDefault) {
                defaultAllowedVal.setValue("allowed");
            } else {
                defaultAllowedVal.setValue("denied");
            }
            main.addWebBean(defaultAllowedVal);
        }

        // The rule table is left out when there are no rules.
        if (ipFilterRules != null && ipFilterRules.length > 0) {
            IpFilterRulesBean ipFilterRulesBean = new IpFilterRulesBean(context);
            ipFilterRulesBean.setIpFilterRules(ipFilterRules);
            ipFilterRulesBean.setEditable(true);
            main.addWebBean(ipFilterRulesBean);
        }

        Group addRuleGroup = new Group(context);
        addRuleGroup.setName("addRuleGroup");
        addRuleGroup.setCaption("Add IP filter rule");
        container.getMainGroup().addWebBean(addRuleGroup);

        Input addressInput = new Input(context);
        addressInput.setName("addressInput");
        addressInput.setCaption("Address");
        addressInput.setRequired(true);
        addRuleGroup.addWebBean(addressInput);

        Input netmaskInput = new Input(context);
        netmaskInput.setName("netmaskInput");
        netmaskInput.setCaption("Netmask");
        netmaskInput.setRequired(true);
        addRuleGroup.addWebBean(netmaskInput);

        SelectOne allowInput = new SelectOne(context);
        allowInput.setName("allowInput");
        allowInput.setCaption("Action");
        // Values are strings, and "true" is matched literally when the add action is read.
        allowInput.setDefaultValue("true");
        allowInput.setValues(new String[]{"true", "false"});
        allowInput.setLabels(new String[]{"allowed", "denied"});
        addRuleGroup.addWebBean(allowInput);

        Control back = new Control(context);
        back.setLabel("GL_Back");
        // Back targets the session stack level one below the current depth.
        back.setTargetDepth(context.getSessionStack().getCurrentDepth()-1);
        main.addWebBean(back);

        Control addRuleControl = new Control(context);
        addRuleControl.setActionName(ACTION_ADD_RULE);
        addRuleControl.setName("addRuleControl");
        addRuleControl.setLabel("Add IP filter rule");
        main.addWebBean(addRuleControl);

        // Both fields are checked in the browser as IP numbers before the add action submits.
        addRuleControl.addJavaScriptChecker(addressInput, "IP_Number");
        addRuleControl.addJavaScriptChecker(netmaskInput, "IP_Number");

        form.initialize(context, ipFilterRules);
        try {
            if (ACTION_ADD_RULE.equals(action)){
                boolean allow = false;
                // Values are read by each input's id, so the input beans must be created before
                // this branch.
                String addr = request.getParameter(addressInput.getId());
                String netmask = request.getParameter(netmaskInput.getId());
                // Any value other than "true", including a missing one, makes the new rule deny.
                if ("true".equals(request.getParameter(allowInput.getId()))) {
                    allow = true;
                }

                IpFilterRule ipFilterRule = new IpFilterRule(addr, netmask, allow);
                // command 65536 adds the given rules
                adminService.ipFilterInterceptorControl(endpoint, 65536,  false, new IpFilterRule[]{ipFilterRule});
                // Removing action keeps the redirected page from adding the same rule again.
                context.getParams().getParameterMap().remove("action");
                context.getTaskDispatcher().redirectToTask(ID, context, context.getPage());
            }
        } catch (Exception e) {
            // An add failure is shown without a back button, and the form is reset with no data.
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            errorBean.setDisableBackButton(true);
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context,null);
        }
    }
}
