package com.ixretia.wasp.management.console.web.config;

import com.ixretia.web.config.PluginConfig;

/**
 * Lets a plugin configuration contribute service records of the type used by the domain manager.
 */
public interface ConsolePlugin extends PluginConfig {

    /**
     * Return console services, if there are ones
     */
    ConsoleConfiguration.ManagementConsole.DomainManager.Services getServices();
    
    
}
