/*
 * Shows and updates the port of the SNMP trap forwarder through a single integer input and an
 * apply button. processPage builds the input, stores a submitted value in snmpConfig when the
 * action is applyChanges, and then reads the port back into the input. Because of that order, the
 * page shows the stored value right after a change.
 */
package com.ixretia.wasp.management.console.web.task.snmp;

import com.ixretia.wasp.management.console.web.task.snmp.validation.ValidProps;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.datatype.TypeInteger;

import java.io.IOException;

/**
 * Task for SNMP trap forwarder settings.
 */
public class TrapForwarderTask extends CommonTask {
	
	// Constants ========================================================================================================
	
	public static String ID = "snmp.TrapForwarderTask";
	private static final String FORWARDER_PORT = "port";

	
	// Methods ==========================================================================================================
	
	public void processPage() throws WebException {
		Input port = initControls();
		processActions(port);
		setCurrentValues(port);
	}
	

	/**
	 * Creates page elements.
	 */
	private Input initControls() throws WebException {
		form.initialize(context, null);
		form.setName(this.getClass().toString());
		Group main = container.getMainGroup();
		form.setEnctype("multipart/form-data");

		Group snmpAgentMainGroup = new Group(context);
		snmpAgentMainGroup.setName("snmpPluginSingleGroup");
		snmpAgentMainGroup.setCaption("");
		
		Input port = new Input(context);
		port.setName(FORWARDER_PORT);
		port.setDataType(new TypeInteger());
		snmpAgentMainGroup.addWebBean(port);
		
		main.addWebBean(snmpAgentMainGroup);
		
		addButtonApplyChanges(main);
		
		form.initialize(context, null);
		return port;
	}	

	
	/**
	 * Set values of controls to current configuration values.
	 */
	private void setCurrentValues(Input port) throws InitializationException {
		// A negative stored port is shown as an empty field; for example -1 shows blank, while 162
		// shows "162".
		int portNumber = snmpConfig.getTrapForwarderPort();
		
		if (portNumber < 0) {
			port.setValue("");
		} else {
			port.setValue(Integer.toString(portNumber));
		}
		form.initialize(context, null);
	}
		
	
	/**
	 * Update configuration if user submitted the form.
	 */	
	private void processActions(Input port) throws WebException {
		try {
			if ("applyChanges".equals(context.getParams().getParameter("action"))) {
				// The raw field value goes through ValidProps.getPortEmptyEnabled before it
				// reaches the configuration; setUpdated runs only when that call and the setter
				// both return normally.
				snmpConfig.setTrapForwarderPort(ValidProps.getPortEmptyEnabled(request.getParameter(port.getId())));
				setUpdated();
			}
		} catch (IOException ioex){
			handleOnSetException(context, ioex);
		} catch (IllegalArgumentException iaex){
			handleOnSetException(context, iaex);
		} catch (RuntimeException rex) {
			handleOnSetException(context, rex);
		}
	}
}
