// Stand-in for the server core's monitoring event: what a logger listener reads of an event.
package org.ixretia.monitoring;

public interface Event {

    /** The log category the event belongs to, or null for the listener's default categories. */
    String getCategoryName();

    String getMessageText();

    Throwable getThrowable();

    /** 1000 fatal, 2000 error, 3000 warning, 4000 info, 5000 debug, 0 none. */
    int getSeverity();
}
