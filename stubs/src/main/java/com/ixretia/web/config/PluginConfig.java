// Stand-in for the web-bean UI framework's (server core) configuration of a console plug-in (a file of the
// plug-ins directory).
package com.ixretia.web.config;

public interface PluginConfig {
    String getName();
}
