package com.ixretia.wasp.monitoring.events;

import org.ixretia.monitoring.Event;

/**
 * A server log entry as a monitoring event: the category (the reporting class), the severity, the
 * text and the cause.
 */
public class LogEventServerLog implements Event {

    private final String categoryName;
    private final int severity;
    private final String messageText;
    private final Throwable throwable;

    public LogEventServerLog(String categoryName, int severity, String messageText, Throwable throwable) {
        this.categoryName = categoryName;
        this.severity = severity;
        this.messageText = messageText;
        this.throwable = throwable;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public int getSeverity() {
        return severity;
    }

    public String getMessageText() {
        return messageText;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
