/*
 * Lets the user choose the agent's AgentX role from a drop-down with three choices and stores it
 * in agentConfiguration. processPage builds the drop-down inside a ControlContainer and applies
 * the submitted choice when the action is applyChanges. It then sets the drop-down to the role
 * read back from the configuration, so the shown choice matches what was just stored.
 */
package com.ixretia.wasp.management.console.web.task.snmp;

import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.SelectOne;
import com.ixretia.web.webbean.datatype.TypeString;

/**
 * Task for selecting the AgentX role of the agent.
 */
public class XExtensionsTask extends CommonTask {
	
	// Nested classes ===================================================================================================

	private class ControlContainer {
		/** Drop-down list for agentX type (none, master agent, subagent).*/
		protected SelectOne agentType = null;
	}

	
	// Constants ========================================================================================================
	
	public static String ID = "snmp.XExtensionsTask";

	private static final String AGENT_TYPE = "agentType";
	
	
	// Methods ==========================================================================================================
	
	public void processPage() throws WebException {
		ControlContainer controls = initControls();
		processActions(controls);
		setCurrentValues(controls);
	}

	
	private void processActions(	ControlContainer controls) throws WebException {
		if (!"applyChanges".equals(context.getParams().getParameter("action"))) {
			return;
		}
		
		// The drop-down submits one of its option values (no, master or subagent), and that value
		// is passed to setAgentX as received.
		agentConfiguration.setAgentX(request.getParameter(controls.agentType.getId()));
	}


	
	private void setCurrentValues(ControlContainer controls) {
		// Runs after processActions, so the value read back already includes a choice applied in
		// this request.
		controls.agentType.setValue(agentConfiguration.getAgentX());
	}


	/**
	 * Creates page elements.
	 */
	private ControlContainer initControls() throws WebException {
		form.initialize(context, null);
		form.setName(this.getClass().toString());
		Group main = container.getMainGroup();
		form.setEnctype("multipart/form-data");

		Group snmpAgentMainGroup = new Group(context);
		snmpAgentMainGroup.setName("snmpPluginSingleGroup");
		snmpAgentMainGroup.setCaption("");
		
		ControlContainer controlsToProcess = new ControlContainer();
		

		controlsToProcess.agentType = new SelectOne(context);
		controlsToProcess.agentType.setName(AGENT_TYPE);
		controlsToProcess.agentType.setDataType(new TypeString());
		// Labels and values are paired by index: the first label goes with "no", the second with
		// "master", the third with "subagent"; both arrays must keep the same length and order.
		controlsToProcess.agentType.setLabels(new String[]{
			context.getResourceBundle().getString("TXT_No_Agent_X"),
			context.getResourceBundle().getString("TXT_Master_Agent"),
			context.getResourceBundle().getString("TXT_Subagent")
		});
		controlsToProcess.agentType.setValues(new String[]{"no", "master", "subagent"});
		snmpAgentMainGroup.addWebBean(controlsToProcess.agentType);
		
		// The apply button is placed in the same group as the drop-down rather than directly in
		// the main group.
		addButtonApplyChanges(snmpAgentMainGroup);
		
		main.addWebBean(snmpAgentMainGroup);
		
		form.setName(this.getClass().toString());
		form.initialize(context, null);
		return controlsToProcess;
	}	


}
