// Stand-in for the security core's user of a user store listing: the user id and its properties.
package org.garnetor.security.pstore;

import java.util.Map;

public class UserEntry {
    private final String userId;
    private final Map properties;

    public UserEntry(String userId, Map properties) {
        this.userId = userId;
        this.properties = properties;
    }

    public String getUserId() {
        return userId;
    }

    public Map getProperties() {
        return properties;
    }
}
