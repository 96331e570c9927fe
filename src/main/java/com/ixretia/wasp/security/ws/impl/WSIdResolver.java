package com.ixretia.wasp.security.ws.impl;

import com.garnetor.debug.Category;
import org.apache.xml.security.utils.IdResolver;
import org.apache.xml.security.utils.XMLUtils;

import javax.xml.transform.TransformerException;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xpath.XPathAPI;
import org.ixretia.wasp.security.ws.SecurityContext;
import org.ixretia.wasp.webservice.Current;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>Looks up Elements by their id. The id-typed attributes of the document are
 * tried first, then wsu:Id, the ds, xenc, SOAP-SEC and xkms id attributes and at
 * last any attribute named Id, ID or id.</p>
 *
 */
public class WSIdResolver {

    /** Field cat */
    static Category cat =
            Category.getCategory(IdResolver.class.getName());

    /**
     * Constructor WSIdResolver
     *
     */
    private WSIdResolver() {

        // we don't allow instantiation
    }

    /**
     * Registers el under id in the Xerces identifier table of its owner document, so that
     * doc.getElementById finds it. The owner document must be a Xerces DocumentImpl, or the cast
     * throws ClassCastException.
     */
    public static void registerElementById(Element el, String id) {
        Document doc = el.getOwnerDocument();

        ((DocumentImpl)doc).putIdentifier(id, el);
    }

    /**
     * The attribute's value is used as the id. Registration goes through IdResolver, not through
     * the overload above.
     */
    public static void registerElementById(Element el, Attr id) {
        IdResolver.registerElementById(el, id);
    }

    /**
     * Method getElementById
     *
     * @param doc
     * @param id
     * @return The element which is found
     */
    public static Element getElementById(Document doc, String id) {

        // The order of the searches sets precedence. When several elements carry the same value,
        // the first search that matches wins, and within a search the first element in document
        // order wins. Hits from the namespace searches are passed to
        // registerElementById. A hit from the last, name-only search is not registered,
        // only logged as a warning. Returns null when nothing matches.
        Element result = null;
        result = WSIdResolver.getElementByIdType(doc, id);
        if (result != null) return result;

        result = WSIdResolver.getElementByIdInWsuNamespace(doc, id);
        if (result != null) {
            WSIdResolver.registerElementById(result, id);
            return result;
        }

        result = WSIdResolver.getElementByIdInDSNamespace(doc, id);
        if (result != null) {
            WSIdResolver.registerElementById(result, id);
            return result;
        }

        result = WSIdResolver.getElementByIdInXENCNamespace(doc, id);
        if (result != null) {
            WSIdResolver.registerElementById(result, id);
            return result;
        }

        result = WSIdResolver.getElementByIdInSOAPSignatureNamespace(doc, id);
        if (result != null) {
            WSIdResolver.registerElementById(result, id);
            return result;
        }

        result = WSIdResolver.getElementByIdInXKMSNamespace(doc, id);
        if (result != null) {
            WSIdResolver.registerElementById(result, id);
            return result;
        }

        result = WSIdResolver.getElementByIdUnsafeMatchByIdName(doc, id);
        if (result != null) {
            WSIdResolver.cat.warn("I could find an Element using the totally stupid and insecure Id/ID/id searcher method: " + result.getTagName());
            return result;
        }

        // not found anywhere
        return null;
    }

    private static Element getElementByIdInWsuNamespace(Document doc, String id) {
            try {
                // Needs a current call whose context data holds a SecurityContext under
                // WSSECURITY_CONTEXT_KEY, because that context supplies the wsu namespace URI.
                SecurityContext securityContext = (SecurityContext) Current.getCallContext().getContextData().get(WSSecurityImpl.WSSECURITY_CONTEXT_KEY);
                String wsuPrefix = WSSecurityImpl.getWsuPrefix();
                // When no prefix is configured, wsu is bound in the XPath context. XPath matches
                // by namespace URI, so the document itself may use any prefix.
                if (wsuPrefix==null) {
                    wsuPrefix="wsu";
                }
                Element nscontext =
                    XMLUtils.createDSctx(doc, wsuPrefix, securityContext.getWsuNamespace());

                Element element =
                    (Element) XPathAPI.selectSingleNode(doc, "//*[@"+wsuPrefix+":Id=" + toXPathLiteral(id) + "]", nscontext);

                return element;
            } catch (TransformerException ex) {
                // An XPath failure counts as no match, so getElementById goes on to the next
                // search.
                cat.error("empty", ex);
                return null;
            }
    }

    /**
     * Method getElementByIdType
     *
     * @param doc
     * @param id
     * @return The element which is found based on the schema
     */
    private static Element getElementByIdType(Document doc, String id) {
        return doc.getElementById(id);
    }

    private static Element getElementByIdInDSNamespace(Document doc, String id) {

        try {
            Element nscontext =
                XMLUtils.createDSctx(doc, "ds", "http://www.w3.org/2000/09/xmldsig#");
            // Only elements in the ds namespace that have an unqualified Id attribute match.
            Element element =
                (Element) XPathAPI.selectSingleNode(doc, "//ds:*[@Id=" + toXPathLiteral(id)
                    + "]", nscontext);

            return element;
        } catch (TransformerException ex) {
            cat.error("empty", ex);
            return null;
        }
    }

    private static Element getElementByIdInXENCNamespace(Document doc, String id) {

        try {
            Element nscontext =
                XMLUtils.createDSctx(doc, "xenc", "http://www.w3.org/2001/04/xmlenc#");
            Element element =
                (Element) XPathAPI.selectSingleNode(doc, "//xenc:*[@Id=" + toXPathLiteral(id)
                    + "]", nscontext);

            return element;
        } catch (TransformerException ex) {
            cat.error("empty", ex);
            return null;
        }
    }

    private static Element getElementByIdInSOAPSignatureNamespace(Document doc, String id) {
        try {
            Element nscontext =
                XMLUtils.createDSctx(doc, "SOAP-SEC", "http://schemas.xmlsoap.org/soap/security/2000-12");
            Element element =
                (Element) XPathAPI.selectSingleNode(doc, "//*[@SOAP-SEC:id="
                    + toXPathLiteral(id) + "]", nscontext);

            return element;
        } catch (TransformerException ex) {
            cat.error("empty", ex);
            return null;
        }
    }

    private static Element getElementByIdInXKMSNamespace(Document doc, String id) {

        try {
            Element nscontext =
                XMLUtils.createDSctx(doc, "xkms", "http://www.w3.org/2002/03/xkms#");
            // The attributes are tried in this order, and the first one that matches an element
            // wins.
            final String[] ATTRS = new String[]{ "ID", "OriginalRequestID", "RequestID", "ResponseID"};

            for (int i = 0;  i < ATTRS.length; i++) {
                String attr = ATTRS[i];
                Element element =
                    (Element) XPathAPI.selectSingleNode(doc, "//xkms:*[@"+ attr+"=" + toXPathLiteral(id)
                        + "]", nscontext);

                if (element != null) return element;
            }

            return null;
        } catch (TransformerException ex) {
            cat.error("empty", ex);
            return null;
        }
    }

    /**
     * No namespace context is given, so only unqualified attributes match. Id is tried first, then
     * ID, then id.
     */
    private static Element getElementByIdUnsafeMatchByIdName(Document doc, String id) {

        try {

            // we try to find the first element
            Element element_Id =
                (Element) XPathAPI.selectSingleNode(doc, "//*[@Id=" + toXPathLiteral(id)
                                                + "]");

            if (element_Id != null) return element_Id;

            Element element_ID =
                (Element) XPathAPI.selectSingleNode(doc, "//*[@ID=" + toXPathLiteral(id)
                                                    + "]");

            if (element_ID != null) return element_ID;

            Element element_id =
                (Element) XPathAPI.selectSingleNode(doc, "//*[@id="
                                                    + toXPathLiteral(id) + "]");

            if (element_id != null) return element_id;
        } catch (TransformerException ex) {
            cat.error("empty", ex);
        }

        // did not find anything at all
        return null;
    }

    /**
     * Builds an XPath string literal for the given value, so that quotes in it
     * cannot change the meaning of the expression.
     */
    private static String toXPathLiteral(String value) {
        // A null value becomes the text null. Examples: abc gives 'abc', it's gives "it's", and
        // a'b"c gives concat('a', "'", 'b"c').
        String text = String.valueOf(value);
        if (text.indexOf('\'') < 0) {
            return "'" + text + "'";
        }
        if (text.indexOf('"') < 0) {
            return "\"" + text + "\"";
        }
        // Here both quote kinds are present. Each single quote is split out as a "'" piece, and
        // double quotes stay inside the single-quoted parts.
        StringBuffer literal = new StringBuffer("concat('");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                literal.append("', \"'\", '");
            } else {
                literal.append(c);
            }
        }
        literal.append("')");
        return literal.toString();
    }
}
