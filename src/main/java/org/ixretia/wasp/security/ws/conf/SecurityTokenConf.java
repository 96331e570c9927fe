package org.ixretia.wasp.security.ws.conf;

/**
 * Carries definition of a security token.
 */
public interface SecurityTokenConf extends OrderedElementConf {

    /**
     * Type of security token.
     * @param type kind of security token
     */
    void setType(String type);

    /**
     * Type of security token.
     * @return Returns kind of security token
     */
    String getType();
    /**
     * Properties describing security token.
     *
     * @param properties array of PropertyConfs.
     * @see org.ixretia.wasp.security.ws.conf.PropertyConf
     */
    void setProperties(PropertyConf[] properties);

    /**
     * Properties describing security token.
     *
     * @return array of PropertyConfs.
     * @see org.ixretia.wasp.security.ws.conf.PropertyConf
     */
    PropertyConf[] getProperties();

    /**
     * Properties describing security token.
     *
     * @return New PropertyConf object.
     * @see org.ixretia.wasp.security.ws.conf.PropertyConf
     */
    PropertyConf newProperty();

}
