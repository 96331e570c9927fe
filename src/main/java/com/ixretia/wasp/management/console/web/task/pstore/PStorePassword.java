/*
 * Asks for the protected store password and hands it to Users.setPStorePassword. On success it
 * returns one level to the calling task; Keys and NewKeyEntry open this task when no store API is
 * available.
 */
package com.ixretia.wasp.management.console.web.task.pstore;

import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Secret;

public class PStorePassword extends SecureDomainConsoleTask {
    public static String ID               = "pstore.PStorePassword";
    private static final String ACTION_SETPASSWORD = "ActionPStorePasswordSetPassword";

    public void processPage() throws WebException {
        String action  = request.getParameter("action");
        Group mainGroup = container.getMainGroup();
        Group passwordGroup = new Group(context);
        Control control = null;
        Secret secret = new Secret(context);

        Users.addPStoreMenu(context,container.getLeftGroup());

        passwordGroup.setName("passwordPStore");
        passwordGroup.setCaption("ITM_PStorePassword");
        mainGroup.addWebBean(passwordGroup);

        secret = new Secret(context);
        secret.setName("pStorePassword");
        secret.setCaption("ITM_PStorePassword");
        secret.setRequired(true);
        passwordGroup.addWebBean(secret);

        control = new Control(context);
        control.setName("setPassword");
        control.setLabel("ITM_PStorePasswordSet");
        control.setActionName(ACTION_SETPASSWORD);
        mainGroup.addWebBean(control);

        boolean isError = Users.displayError(context, mainGroup, localSession);

        form.initialize(context, null);

        // Only a submitted Set action with no pending error tries the password; a rejected
        // password raises ERR_Password_PStoreIncorrect and the page stays open.
        if (ACTION_SETPASSWORD.equals(action)&&!isError) {
            if( Users.setPStorePassword(request.getParameter(secret.getId()))){
                context.getTaskDispatcher().returnFromTask(1, context, context.getPage(), null);
            }else{
                Users.callError("ERR_Password_PStoreIncorrect", context);
            }
        }
    }
}
