/*
 * Provides the four fixed XML canonicalization transforms as shared constants; the private
 * constructor prevents creating any others. getTransformConf sets only the algorithm URI on a new
 * TransformConf.
 */
package org.ixretia.wasp.security.ws;

import org.ixretia.wasp.security.ws.conf.ReferenceConf;
import org.ixretia.wasp.security.ws.conf.TransformConf;

/**
 * Class representing ws-security-xmldsig transform definition. For XML canonicalization is 
 * specified.
 */
public class XmlCanonicalizationTransform extends Transform {
    private String canonicalizationMethod;

    /**
     * Exclusive and inclusive canonicalization, each with and without comments.
     */
    public final static XmlCanonicalizationTransform EXC_C14 = new XmlCanonicalizationTransform("http://www.w3.org/2001/10/xml-exc-c14n#");
    public final static XmlCanonicalizationTransform EXC_C14_WITH_COMMENTS = new XmlCanonicalizationTransform("http://www.w3.org/2001/10/xml-exc-c14n#WithComments");
    public final static XmlCanonicalizationTransform C14 = new XmlCanonicalizationTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
    public final static XmlCanonicalizationTransform C14_WITH_COMMENTS = new XmlCanonicalizationTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");

    private XmlCanonicalizationTransform(String canonicalizationMethod) {
        // The method URI also becomes the inherited expression.
        super(canonicalizationMethod);
        this.canonicalizationMethod = canonicalizationMethod;
    }

    TransformConf getTransformConf(ReferenceConf referenceConf) {
        TransformConf transformConf = referenceConf.newTransform();
        // Only the algorithm is set; no XPath or properties are added.
        transformConf.setAlgorithm(canonicalizationMethod);
        return transformConf;
    }

}
