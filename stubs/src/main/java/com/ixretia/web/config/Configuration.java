// Stand-in for the web-bean UI framework's (server core) configuration: the <webFramework> settings of a web
// application's configuration file (read through the configuration proxies of the core stand-in).
package com.ixretia.web.config;

public interface Configuration {
    WebFramework getWebFramework();

    interface WebFramework {
        /** Directory (relative to the application root) of the plug-in configuration files. */
        String getPluginsConfigDirectory();

        Init getInit();

        TaskDispatcher getTaskDispatcher();

        /** The tree menu: items of the root TreeItem. */
        TreeMenu getTreeMenu();

        /** Settings of web beans by name. */
        WebBeanConfig getWebBeans();

        interface Init {
            boolean isClearStylesheetCache();

            /** Class-path resource of the page stylesheet. */
            String getStylesheet();

            /** Base name of the resource bundle. */
            String getResourceBundle();
        }

        interface TaskDispatcher {
            String getMainTaskId();

            String getErrorTaskClass();

            Task[] getTask();

            interface Task {
                String getId();

                String getClassName();
            }
        }

        interface TreeMenu {
            Item[] getItem();

            interface Item {
                String getCaption();

                String getTaskId();

                /** Request parameters the item's link adds ("name=value&name=value"), or null. */
                String getParameters();

                /** The item's name (also its control's name), or null. */
                String getName();

                /** A TreeItem class (constructor Context, name, caption, task id, Integer depth) that fills in the
                 *  item's children itself, or null. */
                String getClassName();
            }
        }
    }
}
