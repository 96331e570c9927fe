package org.ixretia.wasp.security.ws.conf;

/**
 * Describes one section of signed information.
 */
public interface ReferenceConf extends ElementConf {
    /**
     * Transform conf object which should be used for referred data transformation before hash counting.
     * @param transformList array of TransformConfs.
     */
    void setTransforms(TransformConf[] transformList);

    /**
     * Transform conf object which should be used for referred data transformation before hash counting.
     * @return array of TransformConfs.
     */
    TransformConf[] getTransforms();

    /**
     * Transform conf object which should be used for referred data transformation before hash counting.
     * @return TransformConf object.
     */
    TransformConf newTransform();

    /**
     * String describing what kind of url this reference is pointing at.
     * @param refUri String in form #wsu:id
     */
    void setRefUri(String refUri);

    /**
     * String describing what kind of url this reference is pointing at.
     * Mandatory
     * @return String referenced.
     *
     */
    String getRefUri();
    /**
     * Describes which digest algorithm should be used.
     * Mandatory
     * @param digestAlgorithm String valid http URI.
     */
    void setDigestAlgorithm(String digestAlgorithm);

    /**
     * Describes which digest algorithm should be used.
     * @return String valid http URI.
     */
    String getDigestAlgorithm();
}
