/*
 * Builds a read-only tree of web beans from a collection of module descriptors: one outer
 * "Modules" group holding a nested group for each module. Each nested group shows the module's
 * name when it has one, its implementation class and a ConfigurationBean for its configuration.
 * The collection must be set through setModules before initialization. Existing children are
 * cleared at the start of initializeBean, and a null or empty collection leaves only the
 * superclass step.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.Collection;
import java.util.Iterator;

import org.ixretia.wasp.dd.Module;

public class ModulesBean extends WebBeanImpl {

    /**
     * Holds untyped elements. initializeBean casts each one to Module, so an element of any other
     * type fails with a ClassCastException.
     */
    private Collection modules;

    public ModulesBean(Context context) {
        super(context);
    }

    public Collection getModules() {
        return modules;
    }

    public void setModules(Collection modules) {
        this.modules = modules;
    }

    protected void initializeBean(Context context, Object source) throws InitializationException {
        // Clearing first keeps re-initialization from adding a second group.
        childList.clear();
        if (modules != null && modules.size() > 0) {

            Group modulesGroup = new Group(context);
            modulesGroup.setName("modulesGroup");
            modulesGroup.setCaption("Modules");
            addWebBean(modulesGroup);

            for (Iterator iterator = modules.iterator(); iterator.hasNext();) {
                Module module = (Module) iterator.next();
                // Every nested group is named "moduleGroup", so the groups are told apart by their
                // position inside the outer group.
                Group moduleGroup = new Group(context);
                moduleGroup.setName("moduleGroup");
                moduleGroup.setCaption("Module");
                modulesGroup.addWebBean(moduleGroup);

                // The name entry is left out when getName returns null, because calling toString
                // on it would throw.
                if (module.getName() != null) {
                    WebBeanValue webBeanValue = new WebBeanValue(context);
                    webBeanValue.setCaption("name");
                    webBeanValue.setName("name");
                    webBeanValue.setValue(module.getName().toString());
                    moduleGroup.addWebBean(webBeanValue);
                }

                WebBeanValue webBeanValue = new WebBeanValue(context);
                webBeanValue.setCaption("implementationClass");
                webBeanValue.setName("implementationClass");
                webBeanValue.setValue(module.getImplementationClass());
                moduleGroup.addWebBean(webBeanValue);

                // The module's configuration is shown by a ConfigurationBean named
                // "configuration", placed in the same nested group.
                ConfigurationBean configurationBean = new ConfigurationBean(context);
                configurationBean.setName("configuration");
                configurationBean.setConfiguration(module.getConfiguration());
                moduleGroup.addWebBean(configurationBean);
            }
        }
        // The superclass runs only after every child has been added, and gets the source argument
        // unchanged.
        super.initializeBean(context, source);
    }

}
