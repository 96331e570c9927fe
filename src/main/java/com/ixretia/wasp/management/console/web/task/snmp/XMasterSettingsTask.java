/*
 * Manages AgentX master settings: the master agent's port and a paged, editable list of subagent
 * IP addresses. processPage builds the controls and then handles one of three actions. addSubagent
 * only flags that a blank row should be appended, deleteSubagent removes an address at once, and
 * saveSettings writes the list gathered from the request together with the port. setCurrentValues
 * runs last and binds the stored addresses, plus the blank row when flagged, as SnmpSubagent rows.
 * The displayEmptyRow flag lives only in one request's ControlContainer, so it is not kept between
 * requests.
 */
package com.ixretia.wasp.management.console.web.task.snmp;

import com.ixretia.wasp.management.console.web.task.snmp.validation.ValidProps;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.datatype.TypeInteger;
import com.ixretia.web.webbean.datatype.TypeString;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Task for AgentX Master settings.
 */
public class XMasterSettingsTask extends CommonTask {
	
	// Nested classes ===================================================================================================

	private class ControlContainer {
		/** Master agent port.*/
		protected Input masterAgentPort = null;
		
		/** Flag, which informs if another empty subagent on the page is needed. */
		protected boolean displayEmptyRow = false;
	}

	
	// Constants ========================================================================================================
	
	public static String ID = "snmp.XMasterSettingsTask";
	
	private static final String MASTER_AGENT_PORT = "masterAgentPort";
	
	private static final String SUBAGENT_IP_ADDRESS = "ipAddress";

	private static final String DELETE_SUBAGENT = "deleteSubagent";
	private static final String ADD_SUBAGENT = "addSubagent";
	

	
	
	// Methods ==========================================================================================================
	
	public void processPage() throws WebException {
		ControlContainer controls = initControls();
		controls =  processActions(controls);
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
		

		// Master agent port.
		controlsToProcess.masterAgentPort = new Input(context);
		controlsToProcess.masterAgentPort.setName(MASTER_AGENT_PORT);
		controlsToProcess.masterAgentPort.setDataType(new TypeInteger());
		snmpAgentMainGroup.addWebBean(controlsToProcess.masterAgentPort);
		
		main.addWebBean(snmpAgentMainGroup);
		
		
		// Subagents.
		SortedGroupList subagents = new SortedGroupList(context);
		subagents.setName("subagents");
		subagents.setPageSize(20);
		subagents.setMultipage(true);
		// Rows are sorted by address, twenty per page.
		subagents.setDefaultSortingField(SUBAGENT_IP_ADDRESS);
		
		Input ipAddress = new Input(context);
		ipAddress.setName(SUBAGENT_IP_ADDRESS);
		ipAddress.setPropertyName(SUBAGENT_IP_ADDRESS);
		ipAddress.setDataType(new TypeString());
		// The property name must match the ipAddress field of SnmpSubagent, which fills each row's
		// input.
		subagents.addPaternWebBean(ipAddress);
		
		Control deleteSubagent = new Control(context);
		deleteSubagent.setName("deleteProperty");
		// The delete control sends its row's address as the ipAddress parameter, which
		// processActions passes to deleteSubagent.
		deleteSubagent.addPropertyParameter("ipAddress", SUBAGENT_IP_ADDRESS);
		deleteSubagent.setTargetTaskId(ID);
		deleteSubagent.setActionName(DELETE_SUBAGENT);
		deleteSubagent.addJavaScriptChecker(null, "confirmAction", "MSG_RemoveSubagent");
		
		subagents.addPaternWebBean(deleteSubagent);
		
		main.addWebBean(subagents);
		addButton(main, ADD_SUBAGENT);
		addButtonSaveSettings(main);
		
		form.initialize(context, null);
		return controlsToProcess;
	}	

	
	/**
	 * Set values of controls to current configuration values.
	 */
	private void setCurrentValues(ControlContainer controls) throws InitializationException {
		controls.masterAgentPort.setValue(Integer.toString(snmpConfig.getMasterAgentPort()));
		
		String[] subagentAddresses = getSubagentIpAddresses();
		// With the flag set, the array gets one extra blank entry; for example, two stored
		// addresses give three rows, the last with an empty address.
		SnmpSubagent[] subagents = SnmpSubagent.getSubagentsArray(subagentAddresses, controls.displayEmptyRow);
		form.initialize(context, subagents);
	}
	
		
	/**
	 * Update configuration if user has submitted the form.
	 * @return the controls of the page
	 */	
	private ControlContainer processActions(ControlContainer controls) throws WebException {
		if (ADD_SUBAGENT.equals(context.getParams().getParameter("action"))) {
			controls.displayEmptyRow = true;
			
		} else if (DELETE_SUBAGENT.equals(context.getParams().getParameter("action"))) {
			// Deletion is applied to the configuration right away, without the saveSettings step.
			deleteSubagent(request.getParameter(SUBAGENT_IP_ADDRESS));
					
		} else if ("saveSettings".equals(context.getParams().getParameter("action"))) {
			try {
				// The subagent list is written before the port, so if reading or setting the port
				// throws, the new list stays in the configuration and the error goes to
				// handleOnSetException.
				saveSubagents();
				
				snmpConfig.setMasterAgentPort(ValidProps.getPort(request.getParameter(controls.masterAgentPort.getId())));
				
				setUpdated();
		
			} catch (IllegalArgumentException iaex) {
				handleOnSetException(context, iaex);
				
			} catch (RuntimeException rex) {
				handleOnSetException(context, rex);
			}
			
		}
		
		return controls;
	}

	
	/**
	 * Deletes given address from subagent addresses.
	 * @param addressToDelete
	 */
	private void deleteSubagent(String addressToDelete) {
		String[] oldAddresses = getSubagentIpAddresses();
		
		// Nothing is written and setUpdated is skipped when no addresses are stored.
		if (oldAddresses.length == 0) {
			return;
		}
		
		List newAddresses = new LinkedList();
		for (int i = 0; i < oldAddresses.length; i++) {
			// Every entry equal to the address is dropped, so duplicates all go; a null or unknown
			// address leaves the list unchanged, but the list is still written back and the page
			// marked updated.
			if (!oldAddresses[i].equals(addressToDelete)) {
				newAddresses.add(oldAddresses[i]);
			}
		}
		
		snmpConfig.setSubagentIpAddresses((String[])newAddresses.toArray(new String[newAddresses.size()]));
		setUpdated();
	}

	
	private void saveSubagents() throws RuntimeException {
		// The current list is read before anything changes, so it is available to put back on
		// failure.
		String[] oldSubagents = getSubagentIpAddresses();
		
		try {
			Map params = request.getParameterMap();
			List addresses = new LinkedList();
			
			for (Iterator it = params.keySet().iterator(); it.hasNext(); ) {
				String key = (String)it.next();
				// Any request parameter whose name contains ipAddress counts as a subagent
				// address, so the list is rebuilt from every matching parameter in the map's key
				// order.
				if(key.indexOf(SUBAGENT_IP_ADDRESS) < 0) {
					continue;
				}

				addresses.add(params.get(key));
			}
			
			snmpConfig.setSubagentIpAddresses((String[])addresses.toArray(new String[addresses.size()]));
			
		} catch (RuntimeException rex) {
			// Restore the previous addresses before passing the error on.
			snmpConfig.setSubagentIpAddresses(oldSubagents);
			throw rex;

		}
	}
	
	
	private static String[] getSubagentIpAddresses() {
		try{
			// This static method reads snmpConfig, so that field is static; a NullPointerException
			// during the lookup yields an empty array.
			return snmpConfig.getSubagentIpAddresses();
		}catch(NullPointerException npex){
			return new String[0];
		}
	}
	
	public static class SnmpSubagent {

		public static SnmpSubagent[] getSubagentsArray(String[] subagentAddresses, boolean appendEmptySubagent) {
			
			// A null array is treated as empty, so the result then holds only the optional blank
			// row.
			if (subagentAddresses == null) {
				subagentAddresses = new String[0];
			}
			
			int nItems = subagentAddresses.length;
			if (appendEmptySubagent) {
				nItems++;
			}
			SnmpSubagent[] subagents = new SnmpSubagent[nItems];
			
			for (int i = 0; i < subagentAddresses.length; i++) {
				subagents[i] = new SnmpSubagent();
				subagents[i].ipAddress = subagentAddresses[i];
			}
			
			if (appendEmptySubagent) {
				// The blank row is always last and keeps the default empty address.
				subagents[subagents.length-1] = new SnmpSubagent();
			}
			
			return subagents;
		}
		
		public String ipAddress = "";
	}
}
