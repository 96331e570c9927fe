/*
 * Asks for the password of the key stored under an alias and passes it on to KeyDetail. The alias
 * comes from the request or the local session and is stored there again. The page shows the alias
 * with a required secret field, a cancel control, and a continue control that resends the alias.
 * When the continue action arrives, the typed password is put in a one-entry map under
 * KeyPassword, the same name KeyDetail reads it by, and KeyDetail is called as a new task.
 */
package com.ixretia.wasp.management.console.web.task.pstore;

import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Secret;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.HashMap;

public class KeyPassword extends SecureDomainConsoleTask {

    public static String ID = "pstore.KeyPassword";
    private static final String ACTION_KEY = "ActionKeyPasswordKey";
    public static final String PARAM_PASSWORD = "KeyPassword";

    public void processPage() throws WebException {
        String action = request.getParameter("action");
        Group mainGroup = container.getMainGroup();
        Group passwordGroup = new Group(context);
        Secret secret = new Secret(context);

        Users.addPStoreMenu(context, container.getLeftGroup());
        String alias = request.getParameter("alias");
        if (alias == null) {
            alias = (String)localSession.getValue("alias");
        }
        else {
            localSession.putValue("alias", alias);
        }

        passwordGroup.setName("passwordGroup");
        passwordGroup.setCaption("ITM_Password");
        mainGroup.addWebBean(passwordGroup);

        WebBeanValue aliasVal = new WebBeanValue(context);
        aliasVal.setName("alias");
        aliasVal.setCaption("alias");
        aliasVal.setValue(alias);
        passwordGroup.addWebBean(aliasVal);

        secret.setName("password");
        secret.setCaption("ITM_Password");
        secret.setRequired(true);
        passwordGroup.addWebBean(secret);

        Control control = new Control(context);
        control.setName("cancel");
        control.setLabel("ITM_Cancel");
        // Cancel goes one level down the session stack; for example, from depth 2 to depth 1.
        control.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);

        mainGroup.addWebBean(control);

        control = new Control(context);
        control.setName("setPassword");
        control.setLabel("ITM_Continue");
        control.setActionName(ACTION_KEY);
        // The alias is sent with the continue action, so the next request finds it in the request
        // before looking in the session.
        control.addParameter("alias", alias);
        mainGroup.addWebBean(control);

        form.initialize(context, null);

        if (ACTION_KEY.equals(action)) {
            // The secret is read by its generated id, not by its name "password".
            String password = request.getParameter(secret.getId());
            HashMap parameters = new HashMap(1);
            parameters.put(PARAM_PASSWORD, password);
            context.getTaskDispatcher().callNewTask(KeyDetail.ID, context, context.getPage(), parameters);
        }
    }
}
