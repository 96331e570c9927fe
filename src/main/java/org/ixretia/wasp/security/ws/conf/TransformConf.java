package org.ixretia.wasp.security.ws.conf;

/**
 * One transform step for a ReferenceConf. Through ElementConf it has a wsu:Id, but it is not an
 * OrderedElementConf, so it has no order of its own.
 */
public interface TransformConf extends ElementConf {
    /**
     * Transform algorithm.
     * Mandatory
     *
     * @param algorithm String http URI. Mandatory
     */
    void setAlgorithm(String algorithm);

    /**
     * Transform algorithm.
     *
     * @return String http URI. Mandatory
     */
    String getAlgorithm();

    /**
     * XPath expression of the transform.
     */
    String getXPath();
    /**
     * XPath expression of the transform.
     */
    void setXPath(String xPath);

    /**
     * Properties describing transformation.
     * You can pass null instead.
     *
     * @param transformParams array of PropertyConfs.
     * @see org.ixretia.wasp.security.ws.conf.PropertyConf
     */
    void setProperties(PropertyConf[] transformParams);

    /**
     * Properties describing transformation.
     *
     * @return array of PropertyConfs.
     * @see org.ixretia.wasp.security.ws.conf.PropertyConf
     */
    PropertyConf[] getProperties();

    /**
     * Properties describing transformation.
     *
     * @return New PropertyConf object.
     * @see org.ixretia.wasp.security.ws.conf.PropertyConf
     */
    PropertyConf newProperty();
}
