/*
 * Edits the subagent side of AgentX: the address and port of the remote master agent, and whether
 * traps are forwarded to master agents. processPage builds three controls, applies all three
 * submitted values and saves snmpConfig when the action is applyChanges, and then fills the
 * controls from the configuration. Address and port are kept in snmpConfig, while the forwarding
 * flag is kept in agentConfiguration.
 */
package com.ixretia.wasp.management.console.web.task.snmp;

import com.ixretia.wasp.management.console.web.task.snmp.validation.Safe;
import com.ixretia.wasp.management.console.web.task.snmp.validation.ValidProps;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.SelectOne;
import com.ixretia.web.webbean.datatype.TypeBoolean;
import com.ixretia.web.webbean.datatype.TypeString;

import java.io.IOException;

/**
 * Task for AgentX Subagent settings.
 */
public class XSubagentSettingsTask extends CommonTask {
	
	// Nested classes ===================================================================================================

	private class ControlContainer {
		/** Remote master agent address. */
		protected Input remoteMasterAgentAddress = null;
		/** Remote master agent port number.*/
		protected Input remoteMasterAgentPort = null;
		/** Selection indicating whether to forward traps to master agents or not.*/
		protected SelectOne forwardTrapsToMaster = null;
	}

	
	// Constants ========================================================================================================
	
	public static String ID = "snmp.XSubagentSettingsTask";

	private static final String REMOTE_MASTERAGENT_ADDRESS = "remoteMasterAgentAddress";
	private static final String REMOTE_MASTERAGENT_PORT = "remoteMasterAgentPort";
	private static final String FORWARD_TRAPS_TO_MASTER = "forwardTrapsToMaster";
	
	
	
	// Methods ==========================================================================================================
	
	public void processPage() throws WebException {
		ControlContainer controls = initControls();
		processActions(controls);
		setCurrentValues(controls);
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
		
		controlsToProcess.remoteMasterAgentAddress = new Input(context);
		controlsToProcess.remoteMasterAgentAddress.setName(REMOTE_MASTERAGENT_ADDRESS);
		controlsToProcess.remoteMasterAgentAddress.setDataType(new TypeString());
		snmpAgentMainGroup.addWebBean(controlsToProcess.remoteMasterAgentAddress);
		
		controlsToProcess.remoteMasterAgentPort = new Input(context);
		controlsToProcess.remoteMasterAgentPort.setName(REMOTE_MASTERAGENT_PORT);
		// The port field is typed as a string; its check happens in ValidProps.getPort when the
		// form is applied.
		controlsToProcess.remoteMasterAgentPort.setDataType(new TypeString());
		snmpAgentMainGroup.addWebBean(controlsToProcess.remoteMasterAgentPort);
		
		controlsToProcess.forwardTrapsToMaster = new SelectOne(context);
		controlsToProcess.forwardTrapsToMaster.setName(FORWARD_TRAPS_TO_MASTER);
		controlsToProcess.forwardTrapsToMaster.setDataType(new TypeBoolean());
		controlsToProcess.forwardTrapsToMaster.setDefaultValue("true");
		snmpAgentMainGroup.addWebBean(controlsToProcess.forwardTrapsToMaster);

		
		addButtonApplyChanges(snmpAgentMainGroup);
		
		main.addWebBean(snmpAgentMainGroup);
		
		form.initialize(context, null);
		return controlsToProcess;
	}	


	/**
	 * Set values of controls to current configuration values.
	 */
	private void setCurrentValues(ControlContainer controls) {
		controls.remoteMasterAgentAddress.setValue(snmpConfig.getRemoteMasterAgentIpAddress());
		controls.remoteMasterAgentPort.setValue(Integer.toString(snmpConfig.getRemoteMasterAgentPort()));
		
		// The boolean is turned into the single value "true" or "false" to match the TypeBoolean
		// control.
		controls.forwardTrapsToMaster.setValues(new String[]{(agentConfiguration.getSendTrapsToMasterAgents() ? "true" : "false")});
	}


	/**
	 * Update configuration if user submitted the form.
	 */	
	private void processActions(ControlContainer controls) throws WebException {
		// Any other action, or none, leaves the configuration untouched.
		if (!"applyChanges".equals(context.getParams().getParameter("action"))) {
			return;
		}
		
		try {
			// The setters run in order and stop at the first exception, so an address stored
			// before a rejected port stays in snmpConfig, but save and setUpdated are skipped.
			snmpConfig.setRemoteMasterAgentIpAddress(Safe.str(request.getParameter(controls.remoteMasterAgentAddress.getId())));
			snmpConfig.setRemoteMasterAgentPort(ValidProps.getPort(request.getParameter(controls.remoteMasterAgentPort.getId())));
			// The flag becomes true whenever the parameter is present in the request, whatever its
			// value, and false only when it is absent.
			agentConfiguration.setSendTrapsToMasterAgents(request.getParameter(controls.forwardTrapsToMaster.getId()) != null);
			
			// snmpConfig is saved only after all three setters have returned normally.
			snmpConfig.save();
			setUpdated();
			
		} catch (IllegalArgumentException iaex) {
			handleOnSetException(context, iaex);

		} catch (IOException ioex) {
			handleOnSetException(context, ioex);
		}
	}

	
}
