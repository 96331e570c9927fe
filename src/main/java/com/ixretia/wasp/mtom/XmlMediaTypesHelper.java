/*
 * Reads the first "xmlmime" configuration entry and builds two sets of qualified attribute names
 * from it: description attributes and annotation attributes. The lookup methods then check schema
 * types, tokens and single names against these sets. If no xmlmime entry exists, both sets stay
 * empty, so every check returns false or null.
 */
package com.ixretia.wasp.mtom;

import com.garnetor.debug.Category;
import com.garnetor.xml.schema.util.XMLSchemaUtil;
import com.ixretia.wasp.mtom.config.XMLMimeConfig;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.xml.Token;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Type;

/**
 * All methods are defined specially enough for XmlMediaTypes case. In common case may be much more
 * general and independent to specific xmlmime settings. Consider it when code has to be reused. 
 *
 */
public class XmlMediaTypesHelper {
    private static final Category log =  Category.getCategory(XmlMediaTypesHelper.class.getName());

    /**
     * Filled only by the constructor and read by the lookup methods.
     */
    private Set descriptionAttributes = new HashSet();
    private Set annotationAttributes = new HashSet();

    public XmlMediaTypesHelper( ) {
        Configurator conf = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
        // Null or empty means no xmlmime entry, and the constructor returns with both sets empty.
        Configurable[] resolvedXmlMimes = Configurator.getTopEntries("xmlmime");

        if (resolvedXmlMimes == null || resolvedXmlMimes.length <= 0) {
            log.warn("Configuration does not contain any xmlmime element");
            return;
        } else if (resolvedXmlMimes.length > 1) {
            log.warn("Configuration contains more than one xmlmime" +
                     " element. Only the first one is used, others are ignored");
        }

        // Only the first entry is read, as the warning above states.
        XMLMimeConfig xmlMimeConfig = (XMLMimeConfig) resolvedXmlMimes[0].narrow(XMLMimeConfig.class);
        XMLMimeConfig.Resolve[] resolve = xmlMimeConfig.getResolve();
        for (int i = 0; i < resolve.length; i++) {
            XMLMimeConfig.Resolve curItem = resolve[i];

            String namespace = curItem.getNamespace();
            String annotationAttribute = curItem.getAnnotationAttribute();
            if (annotationAttribute != null) {
                // Each resolve item pairs its namespace with an attribute local name, and items
                // without that name are skipped. A null namespace becomes the empty namespace URI
                // in QName.
                annotationAttributes.add(new QName(namespace, annotationAttribute));
            }
            String descriptionAttribute = curItem.getDescriptionAttribute();
            if (descriptionAttribute != null) {
                descriptionAttributes.add(new QName(namespace, descriptionAttribute));
            }
        }
    }

    public boolean isDescriptionAttribute(QName name) {
        return descriptionAttributes.contains(name);
    }

    public boolean isAnnotationAttribute(QName name) {
        return annotationAttributes.contains(name);
    }

    /**
     * Attribute references are resolved first so a reference matches by the name it points to.
     * Returns the first attribute name found in the description set, or null if there is none or
     * the type has no attributes.
     */
    public QName getXmlMimeDescriptionAttribute(Type type) {
        Attribute[] attrs = type.getAttributes();
        if (attrs != null) {
            for (int i = 0; i < attrs.length; i++) {
                Attribute curAtt = attrs[i];
                // dereference if needed
                curAtt = XMLSchemaUtil.dereferenceAttribute(curAtt);
                QName curAttName = curAtt.getName();
                if (curAttName != null && isDescriptionAttribute(curAttName)) {
                    return curAttName;
                }
            }
        }
        return null;
    }

    /**
     * Attributes are checked in order, and the value of the first one whose namespace and local
     * name are in the description set is returned. QName equality ignores prefixes, so any prefix
     * matches. Returns null when none match.
     */
    public String getXmlMimeDescriptionAttributeValue(Token token) {
        for (int i = 0, limit = token.getAttributeCount(); i < limit; i++) {
            org.garnetor.xml.Attribute att = token.getAttribute(i);
            QName attQName = new QName(att.uri, att.localName);
            if (isDescriptionAttribute(attQName)) {
                return att.value;
            }
        }
        return null;
    }

}
