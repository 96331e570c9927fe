/*
 * Builds a fixed navigation menu: a "leftMenu" group containing a Servers control and a Domains
 * control. Each control targets its task at depth zero and sends its own name as the
 * leftMenu.activeControl parameter. All of this happens in the constructor, so the controls exist
 * before initialization. addControl can append more controls to the same group later.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.task.servers.Domains;
import com.ixretia.wasp.management.console.web.task.servers.Servers;
import com.ixretia.web.Context;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;

public class LeftMenu extends WebBeanImpl {

    private String activeControl;

    public LeftMenu(Context context) {
        super(context);
        setParseAble(true);
        Group menu = new Group(context);
        menu.setName("leftMenu");
        menu.setCaption("Menu");
        addWebBean(menu);

        Control control = new Control(context);
        control.setName("servers");
        control.setLabel("Servers");
        // Each control sends its own name back as leftMenu.activeControl, so the request that
        // follows a click carries which entry was chosen.
        control.addParameter("leftMenu.activeControl", control.getName());
        control.setTargetTaskId(Servers.ID);
        control.setTargetDepth(0);
        addControl(control);

        control = new Control(context);
        control.setName("domains");
        control.setTargetTaskId(Domains.ID);
        control.setLabel("Domains");
        control.addParameter("leftMenu.activeControl", control.getName());
        control.setTargetDepth(0);
        addControl(control);
    }


    protected void initializeBean(Context context, Object source) throws InitializationException {
        super.initializeBean(context, source);
    }

    /**
     * Finds the menu group by the name "leftMenu" that the constructor gives it, so the two names
     * must stay equal. The constructor itself relies on this, which is why it adds the group
     * before any control.
     */
    public void addControl(Control control) {
        Group group = (Group) getChildByName("leftMenu");
        group.addWebBean(control);
    }

    private static Category cat = Category.getCategory(LeftMenu.class.getName());

}
