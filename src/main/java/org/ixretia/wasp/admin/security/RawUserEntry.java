/*
 * Holds a user id and that user's properties, whose values are still in encoded byte form, behind
 * plain getters and setters.
 */
package org.ixretia.wasp.admin.security;

/**
 * A user of the protected store with its (encoded) properties.
 */
public class RawUserEntry {

    private String userId;
    private UserProperty[] properties;

    public RawUserEntry() {
    }

    public RawUserEntry(String userId, UserProperty[] properties) {
        this.userId = userId;
        this.properties = properties;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public UserProperty[] getProperties() {
        return properties;
    }

    public void setProperties(UserProperty[] properties) {
        this.properties = properties;
    }
}
