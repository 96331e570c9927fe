// Stand-in for the server core's transport methods; compared by identity.
package org.garnetor.transport;

public final class TransportMethod {
    public static final TransportMethod GET = new TransportMethod("GET");
    public static final TransportMethod POST = new TransportMethod("POST");
    public static final TransportMethod PUT = new TransportMethod("PUT");
    public static final TransportMethod DELETE = new TransportMethod("DELETE");
    public static final TransportMethod HEAD = new TransportMethod("HEAD");
    private static final TransportMethod[] ALL = {GET, POST, PUT, DELETE, HEAD};

    private final String name;

    private TransportMethod(String name) {
        this.name = name;
    }

    /** The method of the name, or null when there is none. */
    public static TransportMethod valueOf(String name) {
        for (TransportMethod m : ALL) if (m.name.equalsIgnoreCase(name)) return m;
        return null;
    }

    public String toString() {
        return name;
    }
}
