// Stand-in for the web-bean UI framework's (server core) web-bean settings: <webBeans><webBean name="bean name">
// with <action type="..."> entries whose <property name="" value=""/> children configure the action (e.g. the
// "addControl" actions of a menu group, the "addTab" actions of a tabbed box).
package com.ixretia.web.config;

public interface WebBeanConfig {
    WebBean[] getWebBean();

    interface WebBean {
        String getName();

        Action[] getAction();
    }

    interface Action {
        String getType();

        Property[] getProperty();

        interface Property {
            String getName();

            String getValue();
        }
    }
}
