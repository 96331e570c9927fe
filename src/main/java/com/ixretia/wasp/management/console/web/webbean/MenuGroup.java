/*
 * Rebuilds a group of menu controls from web bean configuration each time the group is
 * initialized. initWebBeanFromConfig first drops the existing children and applies the inherited
 * configuration. It then creates one Control for each action of type "addControl", built from that
 * action's beanName, taskId and label properties, with every control targeting depth 1. When the
 * configuration or its action list is missing, the group keeps only what the superclass
 * configuration added.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.config.WebBeanConfig;
import com.ixretia.web.config.WebBeanConfigurator;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;

import java.util.Map;

/**
 * Group of menu controls
 */
public class MenuGroup extends Group {

    public MenuGroup(Context context) {
        super(context);
    }

    public void initWebBeanFromConfig() {

        // Clearing first stops repeated initialization from adding the configured controls a
        // second time.
        childList.clear();

        super.initWebBeanFromConfig();

        // add controls from configuration
        WebBeanConfig.WebBean webBean = getWebBeanConfig();
        if (webBean == null) {
            return;
        }
        WebBeanConfig.Action[] actions = webBean.getAction();
        if (actions == null) {
            return;
        }

        for (int i = 0; i < actions.length; i++) {
            WebBeanConfig.Action action = actions[i];
            // Actions of any other type are skipped here.
            if (action.getType().equals("addControl")) {
                Map params = WebBeanConfigurator.getWebBeanActionProperties(action);

                Control control = new Control(context);
                // Each "addControl" action must supply beanName, taskId and label. A missing key
                // gives null from the map, and the toString call on it throws
                // NullPointerException.
                String beanName = params.get("beanName").toString();
                String taskId = params.get("taskId").toString();
                control.setName(beanName);
                control.setTargetTaskId(taskId);
                control.setLabel(params.get("label").toString());
                control.setTargetDepth(1);
                addWebBean(control);
            }
        }

    }

    protected void initializeBean(Context context, Object source) throws InitializationException {
        // The configuration is read again before the superclass initializes, so the controls
        // already exist when it runs.
        initWebBeanFromConfig();
        super.initializeBean(context, source);
    }

}
