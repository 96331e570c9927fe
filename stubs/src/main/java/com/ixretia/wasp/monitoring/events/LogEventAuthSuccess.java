// Stand-in for the server core's monitoring event of a successful authentication.
package com.ixretia.wasp.monitoring.events;

import org.ixretia.monitoring.Event;

public class LogEventAuthSuccess implements Event {
    private final String text;

    public LogEventAuthSuccess(String user, String provider, String clientAddress, String uri) {
        text = "User " + user + " authenticated by " + provider + " from " + clientAddress + " at " + uri;
    }

    public String getCategoryName() { return "wasp.security"; }

    public String getMessageText() { return text; }

    public Throwable getThrowable() { return null; }

    public int getSeverity() { return 4000; }
}
