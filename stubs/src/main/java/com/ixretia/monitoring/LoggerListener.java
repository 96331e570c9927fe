// Stand-in for the server core's monitoring listener type: a listener is set up from its configurable,
// gets the events the EventManager fires, and is destroyed when taken off.
package com.ixretia.monitoring;

import org.ixretia.monitoring.Event;

public interface LoggerListener {

    void init(Object configurable);

    void handle(Event event);

    void destroy();
}
