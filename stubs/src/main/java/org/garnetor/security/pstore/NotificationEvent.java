// Stand-in for the security core's notice of a change in the user store (type mask bit 1: a user removed).
package org.garnetor.security.pstore;

public class NotificationEvent {
    private final String name;
    private final int typeMask;

    public NotificationEvent(String name, int typeMask) {
        this.name = name;
        this.typeMask = typeMask;
    }

    public String getName() {
        return name;
    }

    public int getTypeMask() {
        return typeMask;
    }
}
