/*
 * Builds an error page from either a message key or a Throwable. initializeBean picks a header
 * text, wraps it in a "localizedMessage" value inside an "errorGroup" group, and adds a back
 * control unless that is disabled. A message set through setErrorMessage wins. Otherwise
 * getException(Throwable) unwraps the stored exception to its root cause, and that cause chooses a
 * generic text, a SOAP fault string, or the chained messages built by getWrappedMessages. The
 * setters must run before initializeBean, because it reads the fields once while building the
 * children.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.garnetor.debug.Category;
import com.ixretia.web.Context;
import com.ixretia.web.WebException;
import com.ixretia.web.parser.ParseException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.util.WrappedException;
import org.garnetor.wasp.SoapFaultException;

/**
 * This bean is used to show an error page when exception occurs
 */
public class ErrorBean extends WebBeanImpl {

    /**
     * Receives the full stored exception whenever the page is built with one set.
     */
    Category cat = Category.getCategory(ErrorBean.class.getName());
    //
    // To disable the back button
    //
    private boolean disableBackButton;
    /**
     * Kept as passed in, still wrapped; it is logged and its chain is collected for the text,
     * while only the unwrapped cause selects the branch.
     */
    private Throwable exception;
    /**
     * Holds already localized text, not a key; when non-null it overrides any text derived from
     * the exception.
     */
    private String errorMessage;


    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        // The argument is a resource key and the looked-up text is stored, so getErrorMessage
        // returns the translation, not the key.
        this.errorMessage = context.getResourceBundle().getString(errorMessage);
    }

    public void setErrorMessage(String errorMessage, Object[] params) {
        // Same as the one-argument form, with params handed to the bundle to fill placeholders in
        // the localized text.
        this.errorMessage = context.getResourceBundle().getString(errorMessage, params);
    }

    public ErrorBean(Context context) {
        super(context);
    }

    public ErrorBean(Context context, Throwable exception) {
        this(context);
        this.exception = exception;
    }


    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    protected void initializeBean(Context context, Object info) throws InitializationException {
        //
        // If the bean is initialized twice
        //
        getChildList().clear();


        Group errorGroup = new Group(context);
        addWebBean(errorGroup);

        errorGroup.setName("errorGroup");

        String headerText = null;
        Throwable ex = null;
        // Peels wrapper layers down to the root cause; with no exception set, getException(null)
        // returns null and the generic header below is used.
        ex = getException(getException());

        if (exception != null) {
            // Logs the wrapped exception rather than the root cause, so the whole chain reaches
            // the log.
            cat.error("Console: ", exception);
        }

        if (errorMessage != null) {
            //
            // if error message was set
            //
            headerText = getErrorMessage();

        } else {
            //
            // the most general error type
            //
            if (ex == null) {
                // Reached only when neither a message nor an exception was set.
                headerText = "Internal error !!!!!";

            } else  if (ex instanceof SoapFaultException) {
                SoapFaultException soapException = (SoapFaultException) ex;
                // A SOAP fault root cause shows just its fault string, without any class name
                // prefix.
                headerText = soapException.getFaultString();
            } else {
                //
                // Collect messages of the exception and its nested exceptions
                //
                headerText = getWrappedMessages(getException());
                // The chain is collected from the stored, still wrapped exception; if nothing was
                // collected, the plain message of that exception is used instead.
                if (headerText == null || "".equals(headerText)) {
                    headerText = exception.getMessage();
                }
                // A ClassCastException root cause replaces any collected text with the bundle's
                // INTERNAL_WEB_ERROR entry, as does a null message.
                if (headerText == null || ex instanceof ClassCastException) {
                    //
                    // We store all internal error a internal resource
                    //
                    headerText =  context.getResourceBundle().getString("INTERNAL_WEB_ERROR");
                }

                if (headerText != null) {
                    //
                    // Trim error message - it can be very long
                    //
                    int index = headerText.indexOf("\n===");
                    if (index > 0) {
                        headerText = headerText.substring(0, index);
                    }
                }

            }
        }

        WebBeanValue errorWebBeanValue = new WebBeanValue(context);

        errorWebBeanValue.setValue(headerText);
        errorWebBeanValue.setName("localizedMessage");

        errorGroup.addWebBean(errorWebBeanValue);

        if (headerText != null && headerText.length() != 0 && ex instanceof NullPointerException) {
        }

        // The back control sits beside errorGroup, not inside it, and is added after the message.
        if (!disableBackButton) {
            Control backControl = new Control(context);
            // Targets one level above the current session stack depth, which is the page that led
            // here.
            backControl.setTargetDepth(context.getSessionStack().getCurrentDepth() - 1);
            backControl.setLabel("GL_Back");
            addWebBean(backControl);
        }

        // Base initialization runs only after all children have been added.
        super.initializeBean(context, info);
    }


    /**
     * Recursively follows nested throwables through the known wrapper types until a layer has
     * none, and a null input returns null. The specific wrapper checks come before the generic
     * RuntimeException path, which uses reflection.
     */
    public Throwable getException(Throwable e) {

        Throwable newException = null;

        if (e instanceof RuntimeWrappedException) {
            RuntimeWrappedException onew = (RuntimeWrappedException) e;
            newException = onew.getException();

            if (newException == null) {
                return e;
            }
            return getException(newException);
        }

        if (e instanceof InitializationException) {
            InitializationException onew = (InitializationException) e;
            newException = onew.getNestedException();
            if (newException == null) {
                return e;
            }
            return getException(newException);
        }


        if (e instanceof WebException) {
            WebException onew = (WebException) e;
            newException = onew.getNestedException();
            // A ParseException stops the unwrapping even when it has a nested exception, so the
            // parse error itself is treated as the root.
            if (e instanceof ParseException) {
                //
                // We want to display the parse exception
                //
                return e;
            }

            if (newException == null) {
                return e;
            }
            return getException(newException);
        }

        if (e instanceof UndeclaredThrowableException) {
            UndeclaredThrowableException onew = (UndeclaredThrowableException) e;
            newException = onew.getUndeclaredThrowable();
            if (newException == null) {
                return e;
            }
            return getException(newException);
        }

        if (e instanceof RuntimeException) {

            Class classObject = e.getClass();
            try {
                // Any other RuntimeException with a public no-argument getException is followed by
                // reflection; a missing method, a failing call or a non-Throwable result ends in
                // the catch and keeps the current exception.
                Method getNestedException = classObject.getMethod("getException");
                Object newExceptionObject = getNestedException.invoke(e);

                if (newExceptionObject == null) {
                    return e;
                }
                //
                // Try to get the next exception
                //
                return getException((Throwable) newExceptionObject);
            } catch (Exception ex) {
                //
                // Skip error we need the main exception
                //
                return e;
            }
        }


        return e;

    }

    /**
     * To disable the back button.
     */
    public boolean isDisableBackButton() {
        return disableBackButton;
    }

    public void setDisableBackButton(boolean disableBackButton) {
        this.disableBackButton = disableBackButton;
    }

    /**
     * For a given exception, append its message and the message
     * from its nested exceptions to a StringBuffer.
     *
     * @param e the exception
     * @param result a StringBuffer with the result to append to
     */
    private static void getWrappedMessagesFromException(Throwable e, StringBuffer result) {

        if (e == null) {
            return;
        }
        // Each layer adds "ClassName: message", and a null message is printed as "null".
        result.append(e.getClass().getName()).append(": ").append(e.getMessage());

        //
        // cover RuntimeWrappedException and WrappedException
        //
        if (e instanceof RuntimeWrappedException) {

            Throwable original = ((RuntimeWrappedException) e).getException();
            if (original != null) {
                result.append(", Caused by: ");
                getWrappedMessagesFromException(original, result);
            }

        } else if (e instanceof org.garnetor.util.WrappedException) {

            Throwable original = ((WrappedException) e).getException();
            if (original != null) {
                result.append(", Caused by: ");
                getWrappedMessagesFromException(original, result);
            }

        }
    }


    /**
     * Get all messages from exception and from all its nested exceptions.
     */
    public static String getWrappedMessages(Throwable e) {
        // Starts empty, so a null exception yields "" rather than null.
        StringBuffer result = new StringBuffer("");

        getWrappedMessagesFromException(e, result);

        return result.toString();
    }


}
