// Stand-in for the server core's monitoring event of a failed authentication.
package com.ixretia.wasp.monitoring.events;

import org.ixretia.monitoring.Event;

public class LogEventAuthFailed implements Event {
    private final String text;
    private final Throwable reason;

    public LogEventAuthFailed(String user, String provider, String clientAddress, String uri, Throwable reason) {
        text = "User " + user + " failed to authenticate by " + provider + " from " + clientAddress + " at " + uri;
        this.reason = reason;
    }

    public String getCategoryName() { return "wasp.security"; }

    public String getMessageText() { return text; }

    public Throwable getThrowable() { return reason; }

    public int getSeverity() { return 3000; }
}
