package org.ixretia.wasp.security.ws;

import org.ixretia.wasp.security.ws.conf.ReferenceConf;
import org.ixretia.wasp.security.ws.conf.TransformConf;

/**
 * Class representing ws-security-xmldsig transform definition.
 */
public abstract class Transform {

    /**
     * The expression is stored unchanged. Each subclass decides how to use it: an XPath expression
     * for XPathTransform, the algorithm URI for XmlCanonicalizationTransform.
     */
    protected Transform(String expression) {
        this.expression = expression;
    }

    private String expression;

    protected String getExpression() {
        return expression;
    }

    /**
     * Return TransformConf class that can be passed to MessageConf.
     */
    abstract TransformConf getTransformConf(ReferenceConf referenceConf);
}
