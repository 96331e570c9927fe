/*
 * Abstract signature reference built from a URI expression, with an optional ordered list of
 * transforms. getReferenceConf creates a ReferenceConf from the given SignatureConf and copies in
 * the expression and the digest algorithm. Each transform then converts itself through
 * getTransformConf, in the order it was added.
 */
package org.ixretia.wasp.security.ws;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.ixretia.wasp.security.ws.conf.ReferenceConf;
import org.ixretia.wasp.security.ws.conf.SignatureConf;
import org.ixretia.wasp.security.ws.conf.TransformConf;

/**
 * Reference of a Signature
 */
public abstract class Reference {

    private String expression;

    /**
     * The default is the SHA-256 digest algorithm. This class has no setter for it.
     */
    private String digestAlgorithm = "http://www.w3.org/2001/04/xmlenc#sha256";
    /**
     * Null until the first addTransform, which tells getReferenceConf whether to set any
     * transforms.
     */
    private List transforms;

    private static final TransformConf[] NULL_TRANSFORM_CONF_ARRAY = new TransformConf[0];

    protected Reference(String expression) {
        this.expression = expression;
    }

    protected String getExpression() {
        return expression;
    }

    public void addTransform(Transform transform) {
        if (transforms == null) transforms = new ArrayList();
        transforms.add(transform);
    }

    /**
     * With no transforms added, setTransforms is never called on the new ReferenceConf; otherwise
     * it gets them in insertion order.
     */
    ReferenceConf getReferenceConf(SignatureConf signatureConf) {
        ReferenceConf referenceConf = signatureConf.newReference();
        referenceConf.setRefUri(expression);
        referenceConf.setDigestAlgorithm(digestAlgorithm);
        if (transforms != null) {
            List tfs = new ArrayList();
            Iterator it = transforms.iterator();
            while (it.hasNext()) {
                Transform transform = (Transform)it.next();
                TransformConf transformConf = transform.getTransformConf(referenceConf);
                tfs.add(transformConf);
            }
            TransformConf[] tfConfs = (TransformConf[])tfs.toArray(NULL_TRANSFORM_CONF_ARRAY);
            referenceConf.setTransforms(tfConfs);
            return referenceConf;
        } else {
            return referenceConf;
        }
    }
}
