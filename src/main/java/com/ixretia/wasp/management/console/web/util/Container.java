/*
 * Lays out the console page on a Form: a top group with a server chooser, a footer with the
 * runtime version and a fixed build label, a main group, and a main-left group holding a root tree
 * item for the configured main task. The constructor builds all of them, then initMainGroup fills
 * the main group with the left group, a path navigator and a description group. Task pages reach
 * these groups through the getters and add their own beans.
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

public class Container
{
    // Constants -------------------------------------------------------------

    public static String TAB_NAME = "topMenu";

    public static final String GLOBAL_TABBED_BOX_MENU = "GLOBAL_TABBED_BOX_MENU";

    // Attributes ------------------------------------------------------------

    private Group topGroup;
    /**
     * The left group nested inside mainGroup; initMainGroup makes a new one each time it runs, and
     * tasks add their menus here.
     */
    private Group leftGroup;
    private Group mainGroup;
    /**
     * Added to the form itself and holds the root tree item; setMainLeftGroup only swaps this
     * reference, and the old group stays attached to the form.
     */
    private Group mainLeftGroup;

    // Protected attributes --------------------------------------------------

    protected static Category cat = Category.getCategory((Container.containerClass == null ? (Container.containerClass = loadClass("com.ixretia.wasp.management.console.web.util.Container")) : Container.containerClass).getName());

    // Constructors ----------------------------------------------------------

    public Container(Form form)
              throws WebException
    {
        Context context = form.getContext();

        topGroup = new Group(form.getContext());
        topGroup.setName("topGroup");
        
        form.addWebBean(topGroup);

        {
            ChooseServerBean chooseServerBean = new ChooseServerBean(context);
            chooseServerBean.setName("chooseServerGroup");

            topGroup.addWebBean(chooseServerBean);
        }

        Group footerGroup = new Group(context);
        footerGroup.setName("footerGroup");
        
        form.addWebBean(footerGroup);

        {
            WebBeanValue version = new WebBeanValue(context);
            version.setName("waspVersion");
            // The version comes from the runtime, while the build value below is a fixed literal
            // and does not follow it.
            version.setValue(Version.getVersion());
            footerGroup.addWebBean(version);

            WebBeanValue build = new WebBeanValue(context);
            build.setName("waspBuild");
            build.setValue("SSJ-6.5.4-20060829-1824");
            footerGroup.addWebBean(build);
        }

        mainGroup = new Group(form.getContext());
        mainGroup.setName("mainGroup");
        
        form.addWebBean(mainGroup);

        mainLeftGroup = new Group(context);
        mainLeftGroup.setName("leftGroup");
        
        form.addWebBean(mainLeftGroup);

        // The configuration is cast to the framework's Configuration type to reach the task
        // dispatcher, whose main task id becomes the target of the root tree item.
        Configuration conf = (Configuration) context.getWebConfigurator().getConfiguration();

        String mainTaskId = conf.getWebFramework().getTaskDispatcher().getMainTaskId();
        TreeItem treeBean = new TreeItem(context, "mainTreeMenu", "TREE_MainTask", mainTaskId, 0);
        treeBean.setRoot(true);
        mainLeftGroup.addWebBean(treeBean);

        initMainGroup(mainGroup);
    }

    // Private methods -------------------------------------------------------

    private void initMainGroup(Group mainGroup)
    {
        // Clearing first means a repeat call rebuilds the group instead of appending a second set
        // of children.
        mainGroup.getChildList().clear();

        Context context = mainGroup.getContext();

        // leftGroup
        leftGroup = new Group(context);
        leftGroup.setName("leftGroup");
        mainGroup.addWebBean(leftGroup);

        // path navigator
        PathNavigator pn = new PathNavigator(mainGroup.getContext());
        mainGroup.addWebBean(pn);

        // descriptionGroup
        Group taskDescriptionGroup = new Group(mainGroup.getContext());
        taskDescriptionGroup.setName("descriptionTaskGroup");
        mainGroup.addWebBean(taskDescriptionGroup);
    }

    // Public methods --------------------------------------------------------

    public Group getTopGroup()
    {
        return topGroup;
    }

    public Group getLeftGroup()
    {
        return leftGroup;
    }

    public Group getMainGroup()
    {
        return mainGroup;
    }

    public Group getMainLeftGroup()
    {
        return mainLeftGroup;
    }

    public void setMainLeftGroup(Group mainLeftGroup)
    {
        this.mainLeftGroup = mainLeftGroup;
    }

	/**
	 * Caches the Class resolved for the category name, so loadClass runs only while this is still
	 * null.
	 */
	static Class containerClass;
	
	/**
	 * A missing class surfaces as NoClassDefFoundError, an unchecked Error, so the static category
	 * initializer needs no try block.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} 
		catch (java.lang.ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}
}
