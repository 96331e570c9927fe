// Stand-in for the web-bean UI framework's (server core) checked error of a task or web bean.
package com.ixretia.web;

public class WebException extends Exception {
    public WebException() { super(); }

    public WebException(String message) { super(message); }

    public WebException(String message, Throwable cause) { super(message, cause); }

    public WebException(Throwable cause) { super(cause); }

    public Throwable getNestedException() { return getCause(); }
}
