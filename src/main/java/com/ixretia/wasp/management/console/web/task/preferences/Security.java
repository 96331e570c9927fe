/*
 * Provides the entry task for the security section and static helpers that other security pages
 * use to build shared parts. processPage reads the active submenu control from the global session,
 * defaults it to "UserStore" on the first visit, and maps it to a task ID through
 * SecuritySubMenu.mapping. It falls back to Users.ID when no mapping matches, then hands the
 * request parameters plus the active control to that task. The helpers add the security left menu,
 * Apply, Main, confirm-apply and Ok buttons, and a single message value to a given group.
 */
package com.ixretia.wasp.management.console.web.task.preferences;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.task.pstore.Users;
import com.ixretia.wasp.management.console.web.util.Container;
import com.ixretia.wasp.management.console.web.webbean.SecuritySubMenu;
import com.ixretia.web.Context;
import com.ixretia.web.Session;
import com.ixretia.web.WebException;
import com.ixretia.web.parser.ParseException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.Map;

public class Security extends SecureDomainConsoleTask {

	public static String ID = "preferences.Security";

	protected static Category cat = Category.getCategory(Security.class.getName());

	/**
	 * The n* constants are control names, the c* constants are the captions and labels, and the
	 * ac* constants are the action names. The button helpers below always use them in matching
	 * triples.
	 */
	public static final String nAPPLY = "general-apply";

	public static final String nBACK = "general-back";

	public static final String nDUMM = "general-dumm";

	public static final String nCONFIRM_APPLY = "general-confirm-apply";

	public static final String nCONFIRM_BACK = "general-confirm-back";

	public static final String cAPPLY = "Apply";

	public static final String cBACK = "Main";

	public static final String cDUMM = "Ok";

	public static final String cCONFIRM_APPLY = "Apply";

	public static final String cCONFIRM_BACK = "Back";

	public static final String acAPPLY = "Action-Apply";

	public static final String acBACK = "Action-Back";

	public static final String acDUMM = "Action-Dumm";

	public static final String acCONFIRM_APPLY = "Action-Confirm-Apply";

	public static final String acCONFIRM_BACK = "Action-Confirm-Back";

	public void processPage() throws WebException {

		container.getMainGroup();

		// Binds the form to no model and then parses it, so request values reach the page's beans
		// before the dispatch.
		form.initialize(context, null);
		form.parse(context);

		// Retrieve active control, if any...

		Session session = context.getGlobalSession();
		String active = (String) session.getValue("securitySubMenu.activeControl");

		// The default is written back to the session so later requests and the submenu see the
		// same active control.
		if (active == null) {
			active = "UserStore";
			session.putValue("securitySubMenu.activeControl", active);
		}

		// An active value with no entry in the mapping also falls back to the Users task.
		String taskId = (String) SecuritySubMenu.mapping.get(active);
		if (taskId == null) {
			// Default if not found
			taskId = Users.ID;
		}

		Map params = null;
		params = context.getParams().getParameterMap();

		// The target task receives the request's parameters along with the active control under
		// the same key used in the session.
		params.put("securitySubMenu.activeControl", active);

		context.getTaskDispatcher().callNewTask(taskId, context, context.getPage(), params);

	}

	public static void initializeLeftMenu(Context context, Container container)
			throws InitializationException, ParseException {
		// Delegates to the Group overload with the container's left group.
		initializeLeftMenu(context, container.getLeftGroup());
	}

	public static void initializeLeftMenu(Context context, Group left) throws InitializationException,
			ParseException {
		SecuritySubMenu subMenu = new SecuritySubMenu(context);
		subMenu.setName("SecurityMenuBean");
		left.addWebBean(subMenu);
		// The submenu is added to the group first and initialized afterwards with no model.
		subMenu.initialize(context, null);
	}

	public static void initializeButtons(Context context, Group main) throws InitializationException,
			ParseException {
		Control apply = new Control(context);
		apply.setName(nAPPLY);
		apply.setCaption(cAPPLY);
		apply.setLabel(cAPPLY);
		apply.setActionName(acAPPLY);
		// Apply opens "ConfirmationTask", and the three parameters set that task's caption and
		// button labels. A Main button is always added after it.
		apply.setTargetTaskId("ConfirmationTask");
		apply.addParameter("confTask.caption", "Confirmation");
		apply.addParameter("confTask.confButton", "Apply changes");
		apply.addParameter("confTask.cancelButton", "Cancel");
		main.addWebBean(apply);
		Security.initializeMainButton(context, main);
	}

	public static void initializeConfirmButtons(Context context, Group main)
			throws InitializationException, ParseException {
		Control confirmApply = new Control(context);
		confirmApply.setName(nCONFIRM_APPLY);
		confirmApply.setCaption(cCONFIRM_APPLY);
		confirmApply.setLabel(cCONFIRM_APPLY);
		confirmApply.setActionName(acCONFIRM_APPLY);
		main.addWebBean(confirmApply);
		Security.initializeMainButton(context, main);
	}

	public static void initializeMainButton(Context context, Group main) throws InitializationException,
			ParseException {
		Control back = new Control(context);
		back.setName(nBACK);
		back.setCaption(cBACK);
		back.setLabel(cBACK);
		back.setActionName(acBACK);
		// Main targets session stack depth 0.
		back.setTargetDepth(0);
		main.addWebBean(back);
	}

	public static void initializeDummButton(Context context, Group main) throws InitializationException,
			ParseException {
		Control confirmDumm = new Control(context);
		confirmDumm.setName(nDUMM);
		confirmDumm.setCaption(cDUMM);
		confirmDumm.setLabel(cDUMM);
		confirmDumm.setActionName(acDUMM);
		// Unlike Main, Ok targets the current session stack depth.
		confirmDumm.setTargetDepth(context.getSessionStack().getCurrentDepth());
		main.addWebBean(confirmDumm);
	}

	/**
	 * Shows the message with only the left menu and adds no buttons.
	 */
	public static void resolvError(Context context, Container container, String msg)
			throws InitializationException, ParseException {
		Group main = container.getMainGroup();
		WebBeanValue value = new WebBeanValue(context);
		value.setValue(msg);
		main.addWebBean(value);
		Security.initializeLeftMenu(context, container);
	}

	/**
	 * Shows the message followed by the Main and Ok buttons, with no left menu.
	 */
	public static void handleSuccess(Context context, Container container, String msg)
			throws InitializationException, ParseException {
		Group main = container.getMainGroup();
		WebBeanValue value = new WebBeanValue(context);
		value.setValue(msg);
		value.setCaption("Error");
		main.addWebBean(value);
		Security.initializeMainButton(context, main);
		Security.initializeDummButton(context, main);
	}
}
