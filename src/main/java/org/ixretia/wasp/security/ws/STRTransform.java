/*
 * Shared, immutable STR transform instances, with or without a canonicalization algorithm.
 * getTransformConf creates a TransformConf from the given ReferenceConf with the STR-Transform
 * algorithm URI. When an algorithm is set, it adds a single property named
 * "strCanonicalizationAlg" holding that URI.
 */
package org.ixretia.wasp.security.ws;

import org.ixretia.wasp.security.ws.conf.PropertyConf;
import org.ixretia.wasp.security.ws.conf.ReferenceConf;
import org.ixretia.wasp.security.ws.conf.TransformConf;

/**
 * Security token reference (STR) transform.
 */
public class STRTransform extends Transform {

    // without canonicalization algorithm property
    public final static STRTransform TRANSFORM_STR = new STRTransform(null);
    // with exclusive canonicalization algorithm property
    public final static STRTransform TRANSFORM_STR_C14N_EX = new STRTransform("http://www.w3.org/2001/10/xml-exc-c14n#");

    /**
     * Null selects the plain STR transform with no properties.
     */
    private String canonicalizationAlg = null;

    private STRTransform(String canonicalizationAlg) {
        super("http://schemas.xmlsoap.org/2003/06/STR-Transform");
        this.canonicalizationAlg = canonicalizationAlg;
    }

    /**
     * TRANSFORM_STR takes the first branch and TRANSFORM_STR_C14N_EX the second, which adds the
     * exclusive-c14n URI as a property.
     */
    TransformConf getTransformConf(ReferenceConf referenceConf) {
        if (canonicalizationAlg == null) {
            TransformConf transformConf = referenceConf.newTransform();
            transformConf.setAlgorithm("http://schemas.xmlsoap.org/2003/06/STR-Transform");
            return transformConf;
        } else {
            TransformConf transformConf = referenceConf.newTransform();
            transformConf.setAlgorithm("http://schemas.xmlsoap.org/2003/06/STR-Transform");
            PropertyConf propertyConf = transformConf.newProperty();
            transformConf.setProperties(new PropertyConf[]{propertyConf});
            propertyConf.setPropertyName("strCanonicalizationAlg");
            propertyConf.setPropertyValue(canonicalizationAlg);
            return transformConf;
        }
    }
}
