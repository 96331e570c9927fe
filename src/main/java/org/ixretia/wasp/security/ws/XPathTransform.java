/*
 * Describes an XPath transform for a signature reference: the inherited expression plus optional
 * namespace bindings. getTransformConf writes the expression, the XPath algorithm URI and one
 * property per binding onto a new TransformConf.
 */
package org.ixretia.wasp.security.ws;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.ixretia.wasp.security.ws.conf.PropertyConf;
import org.ixretia.wasp.security.ws.conf.ReferenceConf;
import org.ixretia.wasp.security.ws.conf.TransformConf;

/**
 * Class representing ws-security-xmldsig transform definition. For transform XPath expression 
 * is specified.
 */
public class XPathTransform extends Transform {

    /**
     * Entries are "prefix=namespace" strings in insertion order; null until the first
     * addNamespace.
     */
    List nss = null;

    private final static PropertyConf[] NULL_PROPERY_CONF_ARRAY = new PropertyConf[0];

    public XPathTransform(String expression) {
        super(expression);
    }

    /**
     * Add the registered namespace for using in XPath expression.
     */
    public void addNamespace(String prefix, String namespace) {
        if (nss == null) nss = new ArrayList();
        // For example, prefix "soap" with namespace "urn:x" is stored as "soap=urn:x"; duplicates
        // are kept.
        nss.add(prefix + "=" + namespace);
    }

    TransformConf getTransformConf(ReferenceConf referenceConf) {
        TransformConf transformConf = referenceConf.newTransform();
        transformConf.setXPath(getExpression());
        transformConf.setAlgorithm("http://www.w3.org/TR/1999/REC-xpath-19991116");
        if (nss != null) {
            List props = new ArrayList(nss.size());
            Iterator it = nss.iterator();
            while (it.hasNext()) {
                // Every binding becomes its own property, each named "xpathNsMap", in the order
                // added.
                PropertyConf propertyConf = transformConf.newProperty();
                propertyConf.setPropertyName("xpathNsMap");
                propertyConf.setPropertyValue((String) it.next());
                props.add(propertyConf);
            }
            transformConf.setProperties((PropertyConf[]) props.toArray(NULL_PROPERY_CONF_ARRAY));
        }
        return transformConf;
    }

}
