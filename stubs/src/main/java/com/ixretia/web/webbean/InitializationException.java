// Stand-in for the web-bean UI framework's (server core) error of a web bean that can not be initialized.
package com.ixretia.web.webbean;

import com.ixretia.web.WebException;

public class InitializationException extends WebException {
    public InitializationException(String message) { super(message); }

    public InitializationException(String message, Throwable cause) { super(message, cause); }

    public InitializationException(Throwable cause) { super(cause); }
}
