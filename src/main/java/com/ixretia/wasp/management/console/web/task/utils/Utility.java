/*
 * Console task page that, with domainLogin cleared, adds one menu group named UtilityMenuBean and
 * captioned UT_Utility_Web_Services to the container's left group, then initializes the form.
 */
package com.ixretia.wasp.management.console.web.task.utils;

import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.webbean.MenuGroup;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Group;

public class Utility extends SecureDomainConsoleTask
{
    public static String ID = "utils.Utility";

    public Utility()
    {
        domainLogin = false;
    }

    public void processPage()
             throws WebException
    {
        // This is the group Container creates inside its main group, not the form-level tree
        // group.
        Group left = container.getLeftGroup();
        MenuGroup controls = new MenuGroup(context);
        controls.setName("UtilityMenuBean");
        controls.setCaption("UT_Utility_Web_Services");

        left.addWebBean(controls);

        form.initialize(context, null);
    }
}
