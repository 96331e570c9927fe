package com.ixretia.installer;

/**
 * A user interface of the installer: the Swing wizard or the run without a display.
 */
public interface UI {

    /** Runs the installation dialogue. Fatal errors end in an InternalError with the message. */
    public void run();
}
