// Stand-in for the web-bean UI framework's (server core) error of a bean property that can not be read.
package com.ixretia.web.util;

import com.ixretia.web.webbean.InitializationException;

public class PropertyAccessException extends InitializationException {
    public PropertyAccessException(String message, Throwable cause) { super(message, cause); }
}
