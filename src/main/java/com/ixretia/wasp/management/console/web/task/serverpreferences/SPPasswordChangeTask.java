/*
 * Runs a password change for a server preferences bean across two requests. An
 * "ActionChangePassword" request builds a group with three Secret fields and Apply and Cancel
 * controls, adds it to the page and keeps the group and each field in the session. An
 * "ActionApplyChange" request re-adds that stored group, parses the form, checks that both new
 * values match and passes old and new values to the bean's changePassword. Cancel leaves the task,
 * and any WebException raised on the way is shown as an error bean on the page.
 */
package com.ixretia.wasp.management.console.web.task.serverpreferences;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Secret;

import java.util.Map;

/**
 * Task of password changing in Server Preferences Console
 *
 */
public class SPPasswordChangeTask extends SecureDomainConsoleTask {

	public static String ID = "serverpreferences.SPPasswordChangeTask";

	// constants

	protected static Category cat = Category.getCategory("com.ixretia.wasp.management.console.web.task.serverpreferences.SPPasswordChangeTask");

	/** name of action 'change password' */
	public static final String ACT_CHNG_PASS = "ActionChangePassword";

	/** name of action 'apply change' */
	public static final String ACT_APPLY_CHANGE = "ActionApplyChange";

	/** name of action 'cancel change' */
	public static final String ACT_CANCEL_CHANGE = "ActionCancelChange";

	/** parameter with name of target SPreflection bean */
	public static final String TRG_BEAN = "targetSPBean";

	/** parameter with name of target password property*/
	public static final String TRG_PASS = "targetPassword";

	/** name of password change group*/
	public static final String SP_PASSGROUP = "SP_PASSGROUP";

	/** name of session slot containing old password property*/
	public static final String SP_OLDPASS = "SP_OLDPASSWORD";

	/** name of session slot containing first password property*/
	public static final String SP_NEWPASS1 = "SP_NEWPASSWORD1";

	/** name of session slot containing second password property*/
	public static final String SP_NEWPASS2 = "SP_NEWPASSWORD2";

	// methods

    /**
     * {@inheritDoc}
     */
    public void processPage() throws WebException {

        // Every WebException below, including the validation failures thrown here, is caught at
        // the end and shown on the page instead of leaving the method.
        try {
            // set first-after-password-change flag
            httpSession.setAttribute("SP_FIRSTAFTERPASSCHANGE","");

            String action = request.getParameter("action");

            // cancel the change
            if (ACT_CANCEL_CHANGE.equals(action)) {
            	// Cancel is handled before the preferences map is read, so it still works when
            	// SP_PREFSMAP is absent from the session.
            	context.getTaskDispatcher().returnFromTask(1,
            				context, context.getPage(), null);
            	return;
            }

            // The map is looked up by the targetSPBean request value; a value that is not an
            // SPReflectionWebBean causes a ClassCastException, which the WebException handler does
            // not catch.
            Map prefsmap = (Map)httpSession.getAttribute("SP_PREFSMAP");

            if (prefsmap == null) {
            	throw new WebException("Invalid action or action's parameters of task SPPasswordChangeTask");
            }

            // get target spreflectionwebbean
            SPReflectionWebBean bean =
            	(SPReflectionWebBean)prefsmap.get(request.getParameter(TRG_BEAN));

            // Only the bean is checked; a missing targetPassword stays null and is carried into
            // the apply control and on to changePassword.
            String passProp = request.getParameter(TRG_PASS);

            // A missing map and an unknown bean name give the same message.
            if (bean == null) {
            	throw new WebException("Invalid action or action's parameters of task SPPasswordChangeTask");
            }

            // change password
            if (ACT_CHNG_PASS.equals(action)) {

            	Group main = container.getMainGroup();

                // create group with passwords and controls
            	Group pGroup = new Group(context);
            	pGroup.setName("passChangeGroup");
            	pGroup.setCaption("Password Change");
            	main.addWebBean(pGroup);
            	// The group and each Secret are kept in the session because the apply request
            	// reads them back from there instead of rebuilding them.
            	httpSession.setAttribute(SP_PASSGROUP,pGroup);

            	Secret oldPass = new Secret(context);
            	oldPass.setName("oldPassword");
            	oldPass.setCaption("Old password");
            	pGroup.addWebBean(oldPass);
            	httpSession.setAttribute(SP_OLDPASS,oldPass);

            	Secret newPass1 = new Secret(context);
            	newPass1.setName("newPassword1");
            	newPass1.setCaption("New password");
            	pGroup.addWebBean(newPass1);
            	httpSession.setAttribute(SP_NEWPASS1,newPass1);

            	Secret newPass2 = new Secret(context);
            	newPass2.setName("newPassword2");
            	newPass2.setCaption("Confirm new password");
            	pGroup.addWebBean(newPass2);
                httpSession.setAttribute(SP_NEWPASS2,newPass2);

            	Control apply = new Control(context);
            	apply.setName("apply");
            	apply.setLabel("Apply");
                apply.setActionName(ACT_APPLY_CHANGE);
            	// The bean name and property travel with the apply action so that request resolves
            	// the same bean and property; cancel needs neither.
            	apply.addParameter(TRG_BEAN, bean.prefsmetadata.name);
            	apply.addParameter(TRG_PASS,passProp);
            	pGroup.addWebBean(apply);

            	Control cancel = new Control(context);
            	cancel.setName("cancel");
            	cancel.setLabel("Cancel");
                cancel.setActionName(ACT_CANCEL_CHANGE);
            	pGroup.addWebBean(cancel);

            	form.initialize(context,null);

            // apply password change
            } else if (ACT_APPLY_CHANGE.equals(action)) {

                // re-attach the stored password group so the form can parse it
            	Group pGroup = (Group)httpSession.getAttribute(SP_PASSGROUP);
            	container.getMainGroup().addWebBean(pGroup);

            	// Values are later read from the Secret objects held in the session, which are the
            	// same instances placed in the re-attached group.
            	form.parse(context);
            	form.initialize(context,null);

            	Secret oldPass = (Secret)httpSession.getAttribute(SP_OLDPASS);
            	Secret newPass1 = (Secret)httpSession.getAttribute(SP_NEWPASS1);
            	Secret newPass2 = (Secret)httpSession.getAttribute(SP_NEWPASS2);

            	String oldpass = oldPass.getValue();
            	String newpass1 = newPass1.getValue();
            	String newpass2 = newPass2.getValue();

            	// Null values become empty strings, so two empty new-password fields compare equal
            	// and "" is passed on.
            	if (oldpass == null) oldpass = "";
            	if (newpass1 == null) newpass1 = "";
            	if (newpass2 == null) newpass2 = "";

            	// For example, "abc" and "abd" fail here, changePassword is never called and the
            	// mismatch message is shown.
            	if (newpass1 == null || !(newpass1.equals(newpass2))) {
            		throw new WebException("Cannot change password: new password is not confirmed");
            	}

        		// If this throws a WebException, returnFromTask is skipped and the page shows the
        		// error with the password group still attached.
        		bean.changePassword(passProp,oldpass,newpass1);

        		context.getTaskDispatcher().returnFromTask(1,
        				context, context.getPage(), null);

            }

        } catch(WebException e) {
            // report an error
            ErrorBean error = new ErrorBean(context);
            // Throwable.toString puts the exception class name before the message.
            error.setErrorMessage(e.toString());
            container.getMainGroup().addWebBean(error);
            // Runs after the error bean is added; in the apply path this is the second initialize
            // call.
            form.initialize(context,null);
        }
    }
}
