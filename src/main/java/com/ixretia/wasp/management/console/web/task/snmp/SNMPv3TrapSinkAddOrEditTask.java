/*
 * Builds the form for adding or editing one SNMPv3 trap sink and applies it to the SNMP
 * configuration. processPage first creates the controls, then acts on the request's "action"
 * parameter: "editTrapSink" fills the controls from the list row's parameters and from the stored
 * sink, and "applyChanges" validates the input into a property map, removes the old entry and adds
 * the new one. Between the edit request and the apply request, the sink's original host and port
 * are kept in the local session as an EditedSinkV3. That session value tells apply whether it is
 * replacing an edited sink or adding a new one.
 */
package com.ixretia.wasp.management.console.web.task.snmp;

import com.ireasoning.protocol.snmp.SnmpV3TrapSink;
import com.ixretia.wasp.management.console.web.task.snmp.validation.Safe;
import com.ixretia.wasp.management.console.web.task.snmp.validation.ValidProps;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.Secret;
import com.ixretia.web.webbean.SelectOne;
import com.ixretia.web.webbean.datatype.TypeBoolean;
import com.ixretia.web.webbean.datatype.TypeInteger;
import com.ixretia.web.webbean.datatype.TypeString;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SNMPv3TrapSinkAddOrEditTask extends CommonTask {

	public static String ID_ADD = "snmp.SNMPv3TrapSinkAddTask";
	public static String ID_EDIT = "snmp.SNMPv3TrapSinkEditTask";

	public static final String TRAP_SINK_ADDRESS = "ipAddress";
	public static final String TRAP_SINK_PORT = "port";
	public static final String TRAP_SINK_USERNAME = "username";
	public static final String TRAP_SINK_AUTHENTICATION = "authentication";
	public static final String TRAP_SINK_AUTH_PWD = "authPwd";
	public static final String TRAP_SINK_AUTH_PWD_CONFIRM = "authPwdConfirm";
	public static final String TRAP_SINK_PRIVACY = "privacy";
	public static final String TRAP_SINK_PRIV_PWD = "privPwd";
	public static final String TRAP_SINK_PRIV_PWD_CONFIRM = "privPwdConfirm";
	public static final String IS_INFORM = "isInform";

	public void processPage() throws WebException {
		ControlContainer controls = initControls();
		processActions(controls);
	}

	/**
	 * Creates one bean per field, places them all in a single group, and returns them in a
	 * ControlContainer so processActions can fill or read them. The control names are the
	 * TRAP_SINK_* constants, which are also the request parameter names the list task's edit
	 * control sends.
	 */
	private ControlContainer initControls() throws WebException {

		form.initialize(context, null);
		form.setName(getClass().toString());

		Group main = container.getMainGroup();

		form.setEnctype("multipart/form-data");


		Group snmpAgentMainGroup = new Group(context);
		snmpAgentMainGroup.setName("snmpPluginSingleGroup");
		snmpAgentMainGroup.setCaption("");


		ControlContainer controlsToProcess = new ControlContainer();

		controlsToProcess.ipAddress = new Input(context);
		controlsToProcess.ipAddress.setName(TRAP_SINK_ADDRESS);
		controlsToProcess.ipAddress.setDataType(new TypeString());
		snmpAgentMainGroup.addWebBean(controlsToProcess.ipAddress);

		//port (default 162)
		controlsToProcess.port = new Input(context);
		controlsToProcess.port.setName(TRAP_SINK_PORT);
		controlsToProcess.port.setDataType(new TypeInteger());
		// Prefilled with 162 for a new sink; the edit branch overwrites it with the row's port.
		controlsToProcess.port.setValue("162");
		snmpAgentMainGroup.addWebBean(controlsToProcess.port);

		controlsToProcess.userName = new Input(context);
		controlsToProcess.userName.setName(TRAP_SINK_USERNAME);
		controlsToProcess.userName.setDataType(new TypeString());
		snmpAgentMainGroup.addWebBean(controlsToProcess.userName);

		controlsToProcess.authentication = new SelectOne(context);
		controlsToProcess.authentication.setName(TRAP_SINK_AUTHENTICATION);
		controlsToProcess.authentication.setDataType(new TypeString());
		controlsToProcess.authentication.setLabels(new String[]{"MD5", "SHA"});
		controlsToProcess.authentication.setValues(new String[]{"MD5", "SHA"});
		snmpAgentMainGroup.addWebBean(controlsToProcess.authentication);

		controlsToProcess.authPwd = new Secret(context);
		controlsToProcess.authPwd.setName(TRAP_SINK_AUTH_PWD);
		controlsToProcess.authPwd.setDataType(new TypeString());
		snmpAgentMainGroup.addWebBean(controlsToProcess.authPwd);

		controlsToProcess.authPwdConfirm = new Secret(context);
		controlsToProcess.authPwdConfirm.setName(TRAP_SINK_AUTH_PWD_CONFIRM);
		controlsToProcess.authPwdConfirm.setDataType(new TypeString());
		snmpAgentMainGroup.addWebBean(controlsToProcess.authPwdConfirm);

		controlsToProcess.privacy = new SelectOne(context);
		controlsToProcess.privacy.setName(TRAP_SINK_PRIVACY);
		controlsToProcess.privacy.setDataType(new TypeString());
		controlsToProcess.privacy.setLabels(new String[]{"DES", "AES"});
		controlsToProcess.privacy.setValues(new String[]{"DES", "AES"});
		snmpAgentMainGroup.addWebBean(controlsToProcess.privacy);

		controlsToProcess.privPwd = new Secret(context);
		controlsToProcess.privPwd.setName(TRAP_SINK_PRIV_PWD);
		controlsToProcess.privPwd.setDataType(new TypeString());
		snmpAgentMainGroup.addWebBean(controlsToProcess.privPwd);

		controlsToProcess.privPwdConfirm = new Secret(context);
		controlsToProcess.privPwdConfirm.setName(TRAP_SINK_PRIV_PWD_CONFIRM);
		controlsToProcess.privPwdConfirm.setDataType(new TypeString());
		snmpAgentMainGroup.addWebBean(controlsToProcess.privPwdConfirm);

		controlsToProcess.isInform = new SelectOne(context);
		controlsToProcess.isInform.setName(IS_INFORM);
		controlsToProcess.isInform.setDataType(new TypeBoolean());
		controlsToProcess.isInform.setDefaultValue(String.valueOf(true));
		controlsToProcess.isInform.setValues(new String[]{String.valueOf(false)});
		snmpAgentMainGroup.addWebBean(controlsToProcess.isInform);

		addButtonApplyChanges(snmpAgentMainGroup);

		Control cancelButton = addButton(snmpAgentMainGroup, "cancel");
		// Cancel returns to the trap sink list task without applying anything.
		cancelButton.setTargetTaskId(SNMPv3TrapSinkTask.ID);
		cancelButton.setTargetDepth(0);

		main.addWebBean(snmpAgentMainGroup);
		// The form is initialized again, still with no data object, after the group has been
		// attached to the main group.
		form.initialize(context, null);
		return controlsToProcess;
	}

	private void processActions(ControlContainer controls) throws WebException {
		// For "addTrapSink" the controls keep their defaults, so the form opens empty apart from
		// port 162.
		if ("addTrapSink".equals(context.getParams().getParameter("action"))) {

			//do nothing

		} else if ("editTrapSink".equals(context.getParams().getParameter("action"))) {

			// The original host and port are saved before the user can change them. This lets
			// applyChanges remove the old entry even when the address or port is edited.
			context.getLocalSession().putValue(EditedSinkV3.class.getName(),
					new EditedSinkV3(
							request.getParameter(TRAP_SINK_ADDRESS),
							request.getParameter(TRAP_SINK_PORT))
			);

			//set values to edited trap sink
			controls.ipAddress.setValue(request.getParameter(TRAP_SINK_ADDRESS));
			controls.port.setValue(request.getParameter(TRAP_SINK_PORT));
			controls.userName.setValue(request.getParameter(TRAP_SINK_USERNAME));
			controls.authentication.setValue(request.getParameter(TRAP_SINK_AUTHENTICATION));
			// The list's edit control sends no passwords, so they are read from the stored sink
			// with the same host and port. If no sink matches, the password fields are left null;
			// the confirmation fields are never prefilled.
			SnmpV3TrapSink storedSink = findTrapSink(request.getParameter(TRAP_SINK_ADDRESS), request.getParameter(TRAP_SINK_PORT));
			controls.authPwd.setValue(storedSink != null ? storedSink.getAuthPassword() : null);
			controls.privacy.setValue(request.getParameter(TRAP_SINK_PRIVACY));
			controls.privPwd.setValue(storedSink != null ? storedSink.getPrivPassword() : null);

			//for proper display read only text -> yes/no, not the value
			controls.isInform.setValues(request.getParameter(IS_INFORM).equals(context.getResourceBundle().getString("TXT_yes")) ? new String[]{String.valueOf("true")} : new String[]{String.valueOf("false")});

		} else if ("applyChanges".equals(context.getParams().getParameter("action"))) {

			try {

				// The keys collected here are the ones passed to addTrapSink, with the port stored
				// as text.
				Map trapSink = new HashMap();
				trapSink.put("hostname", ValidProps.getIpAddress(request.getParameter(controls.ipAddress.getId())));
				// The validated port is turned back into decimal text so that the match below
				// compares equal strings: for example, a stored port 162 gives "162" on both
				// sides.
				trapSink.put("port", Integer.toString(ValidProps.getPort(request.getParameter(controls.port.getId()))));
				trapSink.put("userName", Safe.str(request.getParameter(controls.userName.getId())));
				trapSink.put("auth", Safe.str(request.getParameter(controls.authentication.getId())));
				trapSink.put("priv", Safe.str(request.getParameter(controls.privacy.getId())));

				// Each password is validated together with its confirmation field.
				trapSink.put("authPassword", ValidProps.getPassword(request.getParameter(controls.authPwd.getId()), request.getParameter(controls.authPwdConfirm.getId())));
				trapSink.put("privPassword", ValidProps.getPassword(request.getParameter(controls.privPwd.getId()), request.getParameter(controls.privPwdConfirm.getId())));

				trapSink.put("engineID", new String(Safe.bytes(snmpConfig.getEngineID())));

				// Stored as "yes" whenever the request has any value for the isInform control and
				// "no" when the parameter is absent.
				trapSink.put("isInform", request.getParameter(controls.isInform.getId()) != null ? "yes" : "no");

				//address to be edited (if is null, add new by default)
				EditedSinkV3 editedSink = (EditedSinkV3) context.getLocalSession().getValue(EditedSinkV3.class.getName());

				// No session value means this is an add. Every existing sink with the same host
				// and port, whatever its version, is removed first, so adding over an existing
				// address replaces it.
				if (editedSink == null) {
					//we have to remove old
					SnmpV3TrapSink[] trapSinks = Safe.trapSinksV3(snmpConfig.getTrapSinks());

					for (int i = 0; i < trapSinks.length; i++) {
						if (trapSinks[i].getHostName().equals(trapSink.get("hostname")) && Integer.toString(trapSinks[i].getPort()).equals(trapSink.get("port"))) {
							//remove
							snmpConfig.removeTrapSink(trapSinks[i].getHostName(), trapSinks[i].getPort(), trapSinks[i].getVersion());
						}
					}
				} else {
					// An edit removes the sink by the host and port saved when editing began,
					// using the fixed version 3.
					snmpConfig.removeTrapSink(editedSink.ipAddress, editedSink.port, EditedSinkV3.version);
				}

				snmpConfig.addTrapSink(trapSink);

				setUpdated();

				// The session value is cleared so that a later add in the same local session takes
				// the add branch instead of removing this sink.
				if (editedSink != null) {
					context.getLocalSession().removeValue(EditedSinkV3.class.getName());
				}

				context.getSessionStack().removeSesion();

				context.getTaskDispatcher().redirectToTask(SNMPv3TrapSinkTask.ID, context, context.getPage());
			} catch (IllegalArgumentException iaex) {
				handleOnSetException(context, iaex);
			}
		}
	}

	/**
	 * Returns the first sink whose host name equals hostName and whose port, written in decimal,
	 * equals the port text, or null if none matches. The comparison is on text, so "0162" does not
	 * match a sink on port 162.
	 */
	private SnmpV3TrapSink findTrapSink(String hostName, String port) {
		SnmpV3TrapSink[] trapSinks = Safe.trapSinksV3(snmpConfig.getTrapSinks());
		if (trapSinks != null) {
			for (int i = 0; i < trapSinks.length; i++) {
				if (trapSinks[i].getHostName().equals(hostName) && Integer.toString(trapSinks[i].getPort()).equals(port)) {
					return trapSinks[i];
				}
			}
		}
		return null;
	}

	/**
	 * Holds the beans created by initControls; every field stays null until initControls has run.
	 */
	private class ControlContainer {

		protected Input ipAddress = null;
		protected Input port = null;
		protected Input userName = null;
		protected SelectOne authentication = null;
		protected Secret authPwd = null;
		protected Secret authPwdConfirm = null;
		protected SelectOne privacy = null;
		protected Secret privPwd = null;
		protected Secret privPwdConfirm = null;
		protected SelectOne isInform = null;
	}

	/**
	 * Records the original host and port of the sink being edited. It is kept in the local session
	 * between the edit request and the apply request. version is always 3 and is the version
	 * passed to removeTrapSink.
	 */
	public static class EditedSinkV3 implements Serializable {

		public EditedSinkV3(String ip, String portText) {
			ipAddress = ip;
			port = Safe.toInt(portText);
		}
		protected String ipAddress = "";
		protected int port = 0;
		protected final static int version = 3;
	}
}
