/*
 * Builds the fixed layout of a console form when it is constructed. A top group holds the server
 * chooser, and a footer shows the version and build values. A left group holds the root of the
 * main task tree. A main group gets a nested left group, a path navigator and a task description
 * group. The getters hand these groups to later code, which fills them with page content.
 */
package com.ixretia.wasp.management.console.web.util;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.webbean.ChooseServerBean;
import com.ixretia.web.Context;
import com.ixretia.web.WebException;
import com.ixretia.web.config.Configuration;
import com.ixretia.web.webbean.Form;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.PathNavigator;
import com.ixretia.web.webbean.TreeItem;
import com.ixretia.web.webbean.WebBeanValue;

import org.ixretia.wasp.Version;

public class Container {
    protected static Category cat = Category.getCategory(Container.class.getName());

    private Group ConsoleLogoGroup;
    private Group mainGroup;
    public static String TAB_NAME= "topMenu";
    public static final String GLOBAL_TABBED_BOX_MENU = "GLOBAL_TABBED_BOX_MENU";

    private Group mainLeftGroup;

    public Container(Form form) throws WebException{
        final Context context = form.getContext();

        ConsoleLogoGroup = new Group(form.getContext());
        ConsoleLogoGroup.setName("topGroup");
        form.addWebBean(ConsoleLogoGroup);

        ChooseServerBean chooseServer = new ChooseServerBean(context);
        chooseServer.setName("chooseServerGroup");
        ConsoleLogoGroup.addWebBean(chooseServer);

        Group footerGroup = new Group(context);
        footerGroup.setName("footerGroup");
        form.addWebBean(footerGroup);

        WebBeanValue wbWaspVersion = new WebBeanValue(context);
   		wbWaspVersion.setName("waspVersion");
   		// The version is read from the library at run time, while the build label below is a fixed
   		// string.
   		wbWaspVersion.setValue(Version.getVersion());
   		footerGroup.addWebBean(wbWaspVersion);

   		WebBeanValue wbWaspBuild = new WebBeanValue(context);
   		wbWaspBuild.setName("waspBuild");
   		wbWaspBuild.setValue("SSJ-6.5.2-20060418-2005");
   		footerGroup.addWebBean(wbWaspBuild);

        this.mainGroup = new Group(form.getContext());
     	mainGroup.setName("mainGroup");
     	form.addWebBean(mainGroup);

        mainLeftGroup = new Group(context);
        mainLeftGroup.setName("leftGroup");
        form.addWebBean(mainLeftGroup);

        // The tree root takes the task dispatcher's main task id, so the left menu starts at the
        // task the web configuration names as main.
        Configuration conf = (Configuration) context.getWebConfigurator().getConfiguration();
        String tabId = conf.getWebFramework().getTaskDispatcher().getMainTaskId();
        TreeItem items = new TreeItem(context, "mainTreeMenu","TREE_MainTask", tabId, 0);
        items.setRoot(true);
        mainLeftGroup.addWebBean(items);

        // Runs after the other groups are already on the form, and is where the leftGroup field
        // returned by getLeftGroup gets its value.
        initMainGroup(this.mainGroup);
    }

    private void initMainGroup(Group mainGroup){
        // Clearing first means a repeated call rebuilds the children instead of adding a second
        // set.
        mainGroup.getChildList().clear();
        Context context = mainGroup.getContext();

        // This inner group lives inside mainGroup and is a different object from the form-level
        // mainLeftGroup, although both are given the same name.
        leftGroup = new Group(context);
    	leftGroup.setName("leftGroup");
    	mainGroup.addWebBean(leftGroup);

   		// init path navigator....
        PathNavigator pn = new PathNavigator(mainGroup.getContext());
        mainGroup.addWebBean(pn);

        // init task description group
        Group rightGroup = new Group(mainGroup.getContext());
        rightGroup.setName("descriptionTaskGroup");
        mainGroup.addWebBean(rightGroup);
    }

   public Group getTopGroup(){
        return this.ConsoleLogoGroup;
    }

    private Group leftGroup;

    public Group getLeftGroup(){
        return leftGroup;
    }

    public Group getMainGroup(){
        return mainGroup;
    }

    public Group getMainLeftGroup() {
        return mainLeftGroup;
    }

    /**
     * Only swaps the reference kept here and does not touch the form, where the group created in
     * the constructor stays attached.
     */
    public void setMainLeftGroup(Group group) {
        mainLeftGroup = group;
    }
}
