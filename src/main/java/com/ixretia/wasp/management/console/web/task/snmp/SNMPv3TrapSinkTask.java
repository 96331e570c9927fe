/*
 * Shows the configured SNMPv3 trap sinks as a sortable table with ten rows per page. Each row has
 * an edit control that opens the add/edit task with the row's values as parameters, and a delete
 * control that returns here with the deleteTrapSink action after a JavaScript confirmation.
 * processPage builds the controls, then handles a delete, and only then loads the sinks, so a
 * deleted sink is already missing from the list it renders. TrapSinkProps turns the library's sink
 * objects into row beans holding display strings.
 */
package com.ixretia.wasp.management.console.web.task.snmp;

import com.ireasoning.protocol.snmp.SnmpV3TrapSink;
import com.ixretia.wasp.management.console.web.task.snmp.validation.Safe;
import com.ixretia.web.Context;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.WebBeanValue;
import com.ixretia.web.webbean.datatype.TypeString;

public class SNMPv3TrapSinkTask extends CommonTask {

	public static String ID = "snmp.SNMPv3TrapSinkTask";

	public static final String EDIT_TRAP_SINK = "editTrapSink";
	private static final String DELETE_TRAP_SINK = "deleteTrapSink";
	public static final String ADD_TRAP_SINK = "addTrapSink";

	public static final String AUTHENTICATION_TO_DISPLAY = "authenticationToDisplay";
	public static final String PRIVACY_TO_DISPLAY = "privacyToDisplay";

	public void processPage() throws WebException {
		initControls();
		processActions();
		setCurrentValues();
	}

	private void initControls() throws WebException {

		form.initialize(context, null);
		form.setName(getClass().toString());

		Group main = container.getMainGroup();

		form.setEnctype("multipart/form-data");


		// The table is paged at ten rows and sorted by the ipAddress property unless the user
		// picks another column.
		SortedGroupList trapSinks = new SortedGroupList(context);
		trapSinks.setName("trapSinks");
		trapSinks.setPageSize(10);
		trapSinks.setMultipage(true);
		trapSinks.setDefaultSortingField("ipAddress");

		WebBeanValue ipAddress = new WebBeanValue(context);
		ipAddress.setName("ipAddress");
		ipAddress.setPropertyName("ipAddress");
		ipAddress.setDataType(new TypeString());
		trapSinks.addPaternWebBean(ipAddress);


		WebBeanValue port = new WebBeanValue(context);
		port.setName("port");
		port.setPropertyName("port");
		port.setDataType(new TypeString());
		trapSinks.addPaternWebBean(port);

		WebBeanValue userName = new WebBeanValue(context);
		userName.setName("username");
		userName.setPropertyName("username");
		userName.setDataType(new TypeString());
		trapSinks.addPaternWebBean(userName);

		WebBeanValue authentication = new WebBeanValue(context);
		authentication.setName("authentication");
		// This column is bound to the display property, which is blank when the sink has no
		// authentication password.
		authentication.setPropertyName(AUTHENTICATION_TO_DISPLAY);
		authentication.setDataType(new TypeString());
		trapSinks.addPaternWebBean(authentication);

		WebBeanValue privacy = new WebBeanValue(context);
		privacy.setName("privacy");
		privacy.setPropertyName(PRIVACY_TO_DISPLAY);
		privacy.setDataType(new TypeString());
		trapSinks.addPaternWebBean(privacy);

		WebBeanValue isInform = new WebBeanValue(context);
		isInform.setName("isInform");
		isInform.setPropertyName("isInform");
		isInform.setDataType(new TypeString());
		trapSinks.addPaternWebBean(isInform);

		//edit trap sink
		Control control = new Control(context);
		control.setName("editProperty");
		// These parameter names match the edit task's TRAP_SINK_* constants, so that task can read
		// them directly. Passwords are not passed; the edit task looks them up by host and port.
		control.addPropertyParameter("ipAddress", "ipAddress");
		control.addPropertyParameter("port", "port");
		control.addPropertyParameter("username", "username");
		control.addPropertyParameter("authentication", "authentication");
		control.addPropertyParameter("privacy", "privacy");
		control.addPropertyParameter("isInform", "isInform");
		control.setTargetTaskId(SNMPv3TrapSinkAddOrEditTask.ID_EDIT);
		control.setActionName(EDIT_TRAP_SINK);
		trapSinks.addPaternWebBean(control);

		control = new Control(context);
		control.setName("deleteProperty");
		control.addPropertyParameter("ipAddress", "ipAddress");
		control.addPropertyParameter("port", "port");
		control.setTargetTaskId(ID);
		control.setActionName(DELETE_TRAP_SINK);
		// A JavaScript confirmation, using the MSG_RemoveTrapSink message key, must be accepted
		// before the delete is submitted.
		control.addJavaScriptChecker(null, "confirmAction", "MSG_RemoveTrapSink");
		trapSinks.addPaternWebBean(control);

		main.addWebBean(trapSinks);

		Control add = addButton(main, ADD_TRAP_SINK);
		add.setTargetTaskId(SNMPv3TrapSinkAddOrEditTask.ID_ADD);
	}

	private void setCurrentValues() throws InitializationException {
		SnmpV3TrapSink[] trapSinks = null;
		// If reading the sinks throws a NullPointerException, the form is initialized with an
		// empty array. trapSinks stays null, and getTrapSinkPropsArray then returns an empty array
		// as well.
		try {
			trapSinks = Safe.trapSinksV3(snmpConfig.getTrapSinks());
		} catch (NullPointerException npex) {
			form.initialize(context, new TrapSinkProps[]{});
		}

		TrapSinkProps[] trapSinksProps = TrapSinkProps.getTrapSinkPropsArray(trapSinks, context);

		form.initialize(context, trapSinksProps);
	}

	private void processActions() throws WebException {

		if (DELETE_TRAP_SINK.equals(context.getParams().getParameter("action"))) {

			// The row is removed by host and port with the fixed version 3, the same version the
			// edit task uses.
			snmpConfig.removeTrapSink(Safe.str(request.getParameter("ipAddress")), Integer.parseInt(request.getParameter("port")), 3);

			setUpdated();
		}
	}

	public static class TrapSinkProps {

		/**
		 * A null array gives an empty array; otherwise there is one TrapSinkProps per sink, in the
		 * same order.
		 */
		public static TrapSinkProps[] getTrapSinkPropsArray(SnmpV3TrapSink[] trapSinkArray, Context context) {

			if (trapSinkArray == null) {
				return new TrapSinkProps[]{};
			}

			TrapSinkProps[] trapSinks = new TrapSinkProps[trapSinkArray.length];

			for (int i = 0; i < trapSinks.length; i++) {

				trapSinks[i] = new TrapSinkProps();

				trapSinks[i].ipAddress = trapSinkArray[i].getHostName();
				trapSinks[i].port = Integer.toString(trapSinkArray[i].getPort());
				trapSinks[i].username = trapSinkArray[i].getUserName();
				trapSinks[i].authentication = trapSinkArray[i].getAuth();
				trapSinks[i].authPwd = trapSinkArray[i].getAuthPassword();
				// The authentication type is shown only when an authentication password is set:
				// for example, auth MD5 with an empty password displays "".
				trapSinks[i].authenticationToDisplay = (trapSinks[i].authPwd.length() > 0) ? trapSinks[i].authentication : "";
				// A priv value of 0 is shown as DES and any other value as AES.
				trapSinks[i].privacy = (trapSinkArray[i].getPriv() == 0) ? "DES" : "AES";
				trapSinks[i].privPwd = trapSinkArray[i].getPrivPassword();
				// Privacy is shown only when both the authentication and the privacy passwords are
				// non-empty.
				trapSinks[i].privacyToDisplay = (trapSinks[i].authPwd.length() > 0 && trapSinks[i].privPwd.length() > 0) ? trapSinks[i].privacy : "";
				// Localized yes or no text; the edit task compares it against TXT_yes to rebuild
				// the flag.
				trapSinks[i].isInform = trapSinkArray[i].isInform() ? context.getResourceBundle().getString("TXT_yes") : context.getResourceBundle().getString("TXT_no");
			}
			return trapSinks;
		}
		public String ipAddress = "";
		public String port = "";
		public String username = "";
		public String authentication = "";
		public String authenticationToDisplay = "";
		public String authPwd = "";
		public String privacy = "";
		public String privacyToDisplay = "";
		public String privPwd = "";
		/**
		 * Default for a row before it is filled; rows that are filled always get localized text
		 * instead.
		 */
		public String isInform = "no";
	}
}
