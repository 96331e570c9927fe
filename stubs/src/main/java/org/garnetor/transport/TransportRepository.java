// Stand-in for the server core's repository of transports, by name (the URL scheme they serve).
package org.garnetor.transport;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TransportRepository {
    private final Map<String, Transport> transports = new ConcurrentHashMap<>();

    public Set getTransportNames() {
        return transports.keySet();
    }

    /** The transport of the name (scheme), or null. */
    public Transport getTransportForName(String name) {
        return transports.get(name);
    }

    public void addTransport(String name, Transport transport) {
        transports.put(name, transport);
    }
}
