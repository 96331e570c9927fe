// Stand-in for the security core's listener of user store changes.
package org.garnetor.security.pstore;

public interface NotificationListener {
    void notificationReceived(NotificationEvent evt);
}
