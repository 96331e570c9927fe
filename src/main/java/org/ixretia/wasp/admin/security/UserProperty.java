package org.ixretia.wasp.admin.security;

/**
 * A user property of the protected store: its name and its value as the property's serializer encodes it.
 */
public class UserProperty {

    private String propertyName;
    private byte[] propertyValue;

    public UserProperty() {
    }

    public UserProperty(String propertyName, byte[] propertyValue) {
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public byte[] getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(byte[] propertyValue) {
        this.propertyValue = propertyValue;
    }
}
