package org.ixretia.wasp.security.ws.conf;

/**
 * Conf object describing property name value pair.
 */
public interface PropertyConf {
    /**
     * Property name. Mandatory
     * @param propertyName String
     */
    void setPropertyName(String propertyName);

    /**
     * Property name. Mandatory
     * @return String
     */
    String getPropertyName();

    /**
     * Property value. Mandatory
     * @param propertyValue String
     */
    void setPropertyValue(String propertyValue);

    /**
     * Property value. Mandatory
     * @return String
     */
    String getPropertyValue();
}
