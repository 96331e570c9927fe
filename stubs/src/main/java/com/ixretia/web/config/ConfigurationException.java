// Stand-in for the web-bean UI framework's (server core) configuration error.
package com.ixretia.web.config;

import com.ixretia.web.WebException;

public class ConfigurationException extends WebException {
    public ConfigurationException(String message) { super(message); }

    public ConfigurationException(String message, Throwable cause) { super(message, cause); }
}
