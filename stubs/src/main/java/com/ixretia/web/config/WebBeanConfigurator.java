// Stand-in for the web-bean UI framework's (server core) web-bean configurator: the settings of a web bean by its
// name (from the application's <webBeans> and those of its plug-ins) and the properties of their actions.
package com.ixretia.web.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class WebBeanConfigurator {
    /** The <webBean> entry of that name, or null. */
    public static WebBeanConfig.WebBean getWebBeanConfig(WebConfigurator configurator, String name) {
        if (configurator == null || name == null) return null;
        WebBeanConfig config = ((Configuration) configurator.getConfiguration()).getWebFramework().getWebBeans();
        WebBeanConfig.WebBean[] beans = config == null ? new WebBeanConfig.WebBean[0] : config.getWebBean();
        for (int i = 0; i < beans.length; i++)
            if (name.equals(beans[i].getName())) return beans[i];
        return null;
    }

    /** The action's properties: value by name. */
    public static Map getWebBeanActionProperties(WebBeanConfig.Action action) {
        Map properties = new LinkedHashMap();
        WebBeanConfig.Action.Property[] ps = action.getProperty();
        for (int i = 0; ps != null && i < ps.length; i++) properties.put(ps[i].getName(), ps[i].getValue());
        return properties;
    }
}
