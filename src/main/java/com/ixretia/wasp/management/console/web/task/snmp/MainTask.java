/*
 * Builds the main SNMP page, which shows introduction text, a version line, two boolean selectors
 * and an apply button. The selectors turn the agent on or off and control whether a cold-start
 * trap is sent. processPage runs in order: it builds the controls, applies the posted selector
 * values to the shared agentConfiguration when the action is apply-changes, then shows that
 * configuration's current values. As a result, the page reflects a change made in the same
 * request. ControlContainer carries the two selectors between these steps.
 */
package com.ixretia.wasp.management.console.web.task.snmp;

import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.SelectOne;
import com.ixretia.web.webbean.WebBeanValue;
import com.ixretia.web.webbean.datatype.TypeBoolean;

public class MainTask extends CommonTask {

    public static final String ID = "snmp.MainTask";

    private static final String ENABLE_AGENT = "snmpAgentMainEnable";
    private static final String ENABLE_COLDSTART_TRAP = "snmpAgentMainEnableColdstartTrap";

    /**
     * Holds the two selectors so processActions and setCurrentValues reach the same instances that
     * initControls created.
     */
    private class ControlContainer {
        protected SelectOne snmpAgentMainEnable = null;
        protected SelectOne snmpAgentMainSendColdstartTrap = null;
    }

    public void processPage() throws WebException {
        ControlContainer controls = initControls();
        processActions(controls);
        setCurrentValues(controls);
    }

    private ControlContainer initControls() throws WebException {
        form.initialize(context, null);
        form.setName(getClass().toString());

        Group main = container.getMainGroup();

        Group intro = new Group(context);
        intro.setName("intro");
        intro.setCaption("Introduction");
        main.addWebBean(intro);

        final WebBeanValue wbvintro = new WebBeanValue(context);
        wbvintro.setName("Introduction._desc");
        // The introduction text comes from a resource looked up under the bean's name.
        wbvintro.setValue(wbvintro.getResource("Introduction._desc", "_TEXT"));
        intro.addWebBean(wbvintro);

        WebBeanValue versionInfo = new WebBeanValue(context);
        versionInfo.setCaption("Console Plugin Version");
        versionInfo.setValue("1.0 build 20");
        main.addWebBean(versionInfo);

        form.setEnctype("multipart/form-data");

        Group snmpAgentMainGroup = new Group(context);
        snmpAgentMainGroup.setName("snmpPluginSingleGroup");
        snmpAgentMainGroup.setCaption("");

        ControlContainer controlsToProcess = new ControlContainer();

        controlsToProcess.snmpAgentMainEnable = new SelectOne(context);
        controlsToProcess.snmpAgentMainEnable.setName(ENABLE_AGENT);
        controlsToProcess.snmpAgentMainEnable.setDataType(new TypeBoolean());
        controlsToProcess.snmpAgentMainEnable.setDefaultValue("true");
        snmpAgentMainGroup.addWebBean(controlsToProcess.snmpAgentMainEnable);

        controlsToProcess.snmpAgentMainSendColdstartTrap = new SelectOne(context);
        controlsToProcess.snmpAgentMainSendColdstartTrap.setName(ENABLE_COLDSTART_TRAP);
        controlsToProcess.snmpAgentMainSendColdstartTrap.setDataType(new TypeBoolean());
        controlsToProcess.snmpAgentMainSendColdstartTrap.setDefaultValue("true");
        snmpAgentMainGroup.addWebBean(controlsToProcess.snmpAgentMainSendColdstartTrap);

        addButtonApplyChanges(snmpAgentMainGroup);

        main.addWebBean(snmpAgentMainGroup);

        form.initialize(context, null);
        return controlsToProcess;
    }

    private void processActions(ControlContainer controls) throws WebException {
        // Any other action, or none, leaves the configuration unchanged and only displays it.
        if (!APPLY_CHANGES.equals(context.getParams().getParameter("action"))) {
            return;
        }

        // an option counts as enabled when its parameter is posted at all

        boolean enableAgent = request.getParameter(controls.snmpAgentMainEnable.getId()) != null;
        // An unchecked option posts no parameter, so a missing parameter disables the agent.
        agentConfiguration.setEnabled(enableAgent);

        boolean sendColdstart = request.getParameter(controls.snmpAgentMainSendColdstartTrap.getId()) != null;
        agentConfiguration.setSendColdStart(sendColdstart);
    }

    private void setCurrentValues(ControlContainer controls) {
        // Values are written as the strings "true" or "false", the same form as the selectors'
        // defaults.
        controls.snmpAgentMainEnable.setValues(new String[]{agentConfiguration.getEnabled() ? "true" : "false"});
        controls.snmpAgentMainSendColdstartTrap.setValues(new String[]{agentConfiguration.getSendColdStart() ? "true" : "false"});
    }
}
