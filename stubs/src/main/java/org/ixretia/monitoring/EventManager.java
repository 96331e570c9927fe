// Stand-in for the server core's monitoring event manager: hands each fired event to the registered
// logger listeners, in the order they were added.
package org.ixretia.monitoring;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.ixretia.monitoring.LoggerListener;

public class EventManager {

    private static final List<LoggerListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(LoggerListener listener) {
        listeners.add(listener);
    }

    /** Takes the listener off and destroys it. */
    public static void removeListener(LoggerListener listener) {
        if (listeners.remove(listener)) listener.destroy();
    }

    public static void fireEvent(Event event) {
        for (LoggerListener listener : listeners) {
            listener.handle(event);
        }
    }
}
