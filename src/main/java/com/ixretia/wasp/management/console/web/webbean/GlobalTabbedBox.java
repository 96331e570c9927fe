/*
 * Tabbed box whose tabs come from "addTab" actions in its web bean configuration and whose active
 * tab is kept in the global session under a key derived from the bean's name.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.config.WebBeanConfig;
import com.ixretia.web.config.WebBeanConfigurator;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.TabbedBox;

import java.util.Map;

public class GlobalTabbedBox extends TabbedBox {

    public GlobalTabbedBox(Context context) {
        super(context);

        setParseAble(true);
    }


    public void initWebBeanFromConfig() {
        WebBeanConfig.WebBean config = getWebBeanConfig();

        if (config != null) {
            WebBeanConfig.Action[] actions = config.getAction();

            if (actions != null) {
                for (int i = 0; i < actions.length; i++) {
                    WebBeanConfig.Action action = actions[i];

                    // Action types other than "addTab" are ignored; an addTab action must carry
                    // beanName, caption and taskId properties, because a missing one makes
                    // toString throw NullPointerException.
                    if (action.getType().equals("addTab")) {
                        Map properties = WebBeanConfigurator.getWebBeanActionProperties(action);

                        // Each configured tab is an empty Group named and captioned from the
                        // action, and its taskId is passed on to addTab.
                        Group tab = new Group(context);
                        tab.setName(properties.get("beanName").toString());
                        tab.setCaption(properties.get("caption").toString());

                        addTab(tab, properties.get("taskId").toString(), 0);
                    }
                }
            }
        }
    }

    public void saveState() {
        // The key is the bean name plus ".activeTab", so a box named "mainTabs" uses
        // "mainTabs.activeTab"; loadState reads the same key, so renaming the bean loses the saved
        // tab.
        context.getGlobalSession().putValue(this.getName() + ".activeTab", getActiveTab());
    }

    public void loadState() {
        // Before any saveState the stored value is null, and that null is passed to setActiveTab
        // as it is.
        setActiveTab((String) context.getGlobalSession().getValue(this.getName() + ".activeTab"));
    }

    protected void initializeBean(Context context, Object info) throws InitializationException {
        super.initializeBean(context, info);
    }
}
