package com.ixretia.wasp.admin.security;

/**
 * A user property as the admin security service (4.0) passes it.
 */
public class UserProperty extends org.ixretia.wasp.admin.security.UserProperty {

    public UserProperty() {
    }

    public UserProperty(String propertyName, byte[] propertyValue) {
        super(propertyName, propertyValue);
    }

    public UserProperty(org.ixretia.wasp.admin.security.UserProperty property) {
        super(property.getPropertyName(), property.getPropertyValue());
    }
}
