/*
 * Implements the STR transform for XML signature processing. It takes a node set holding a
 * wsse:SecurityTokenReference, resolves the security token it points to, and returns that token's
 * element, canonicalized when the transform names a method, in place of the reference.
 * enginePerformTransform reads the security context from the current call context and finds the
 * Reference or KeyIdentifier child. It looks the token up among the context's tokens, then among
 * the Security header's children, and passes the token element through performTransform and
 * addDefaultNamespace. A token element with no parent is appended to the reference for the
 * duration of the transform, and clean() detaches it again afterwards.
 */
package com.ixretia.wasp.security.ws.impl;

import com.garnetor.debug.Category;
import com.garnetor.wasp.Constants;
import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;
import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.InvalidTransformException;
import org.apache.xml.security.transforms.Transform;
import org.apache.xml.security.transforms.TransformSpi;
import org.apache.xml.security.transforms.TransformationException;
import org.apache.xml.security.utils.Base64;
import org.apache.xml.security.utils.XMLUtils;
import com.ixretia.wasp.security.secext.utils.ElementProxy;
import com.ixretia.wasp.security.ws.iface.WSSecurity;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.ixretia.wasp.security.ws.SecurityContext;
import org.ixretia.wasp.security.ws.SecurityTokenSPI;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.webservice.Current;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * will create SecurityTokenReference transform
 */

public class TransformSTR extends TransformSpi {

    // logger
    private static final Category log = Category.getCategory("com.ixretia.wasp.security.ws.impl.TransformSTR");

    /**
     * Set only when enginePerformTransform had to attach a detached token; it is the
     * SecurityTokenReference that clean() removes the token from.
     */
    private Element strElement = null;
    /**
     * The token element that was appended to strElement; it stays null when the token already had
     * a parent, so clean() then does nothing.
     */
    private Node resultNode = null;

    /**
     * Define STR transofrm URI
     */
    public static final String RC_STR_TRANSFORM_URI
            = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#STR-Transform";

    /**
     * STRTransform does not want an octet stream as an input
     *
     * @return always <code>false</code>
     */
    public boolean wantsOctetStream() {

        return false;
    }

    /**
     * Returns true as STRTransform support NodeSet as an input
     *
     * @return always <code>true</code>
     */
    public boolean wantsNodeSet() {

        return true;
    }

    /**
     * STRTransform does not return an octet stream
     *
     * @return always <code>false</code>
     */
    public boolean returnsOctetStream() {

        return false;
    }

    /**
     * return node set as an result of the transform
     *
     * @return always true
     */
    public boolean returnsNodeSet() {

        return true;
    }

    /** {@inheritDoc} */
    protected XMLSignatureInput enginePerformTransform(XMLSignatureInput input, java.io.OutputStream os, Transform _transformObject)
            throws IOException, CanonicalizationException, InvalidCanonicalizerException, TransformationException,
            ParserConfigurationException, SAXException {

        // The context is looked up per call. When none is stored, the fixed OASIS 1.0 namespaces
        // below are used instead.
        SecurityContext securityContext = (SecurityContext) Current.getCallContext().getContextData().get(WSSecurityImpl.WSSECURITY_CONTEXT_KEY);

        String wsseNamespace = null, wsuNamespace = null;
        if (securityContext != null) {
            wsseNamespace = securityContext.getWsseNamespace();
            wsuNamespace = securityContext.getWsuNamespace();
        } else {
            wsseNamespace = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
            wsuNamespace = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
        }

        // find the first Reference or KeyIdentifier element in the input node set
        Set inputSet = input.getNodeSet();
        // An empty input set cannot contain a reference, so it is rejected before the search.
        if (inputSet.size() == 0) {
            throw new TransformationException("input node set contains no nodes");
        }

        Element referenceElement = null;
        Element keyIdentifierElement = null;
        // The search stops at the first wsse Reference or KeyIdentifier element met in the set's
        // iteration order. As a result, at most one of the two variables below is non-null.
        for (Iterator iterator = inputSet.iterator(); iterator.hasNext();) {
            Node node = (Node) iterator.next();
            if (!(node instanceof Element)) {
                continue;
            }
            Element element = (Element) node;

            String namespaceURI = element.getNamespaceURI();
            String localName = element.getLocalName();

            if (wsseNamespace.equals(namespaceURI) && "Reference".equals(localName)) {
                referenceElement = element;
                break;
            } else if (wsseNamespace.equals(namespaceURI) && "KeyIdentifier".equals(localName)) {
                keyIdentifierElement = element;
                break;
            }
        }

        // The reference element is the parent of whichever child was found. The KeyIdentifier is
        // checked first, although only one of the two can be set.
        Element strElement = keyIdentifierElement != null ? (Element) keyIdentifierElement.getParentNode() : referenceElement != null ? (Element) referenceElement.getParentNode() : null;

        // A parent that is not wsse:SecurityTokenReference is treated the same as finding nothing,
        // so both cases end in the INVALID_SECURITY error below.
        if (strElement != null && !(wsseNamespace.equals(strElement.getNamespaceURI()) && "SecurityTokenReference".equals(strElement.getLocalName()))) {
            strElement = null;
        }
        
        if (strElement == null) {
            log.error("The URI in the reference doesn't reference SecurityTokenReference");
            throw WSSecurityException.INVALID_SECURITY;
        }
        SecurityTokenSPI resultSecurityTokenSPI = null;

        // With no Reference found, the token must be identified by the decoded bytes of a
        // KeyIdentifier.
        if (referenceElement == null) {
            // the token is referenced by KeyIdentifier
            if (keyIdentifierElement == null) {
                log.error("The content of SecurityTokenReference is neither Reference or KeyIdentifier");
                throw WSSecurityException.INVALID_SECURITY;
            }

            byte[] receivedKeyIdentifier = null;

            String wssePrefix = ElementProxy.getDefaultPrefix(wsseNamespace);
            String encodingType = null;
            // The accepted EncodingType depends on the namespace. For namespaces outside
            // RC_SECURITY_URI_LIST it is the prefixed form, for example prefix "wsse" gives
            // "wsse:Base64Binary". Otherwise it is the spec location followed by "#Base64Binary".
            if (!WSSecurity.RC_SECURITY_URI_LIST.contains(wsseNamespace)) {
                encodingType = wssePrefix + ":" + "Base64Binary";
            } else {
                encodingType = WSSecurityHelper.fromNs2SpecLocation(wsseNamespace) + "#" + "Base64Binary";
            }

            String encoding = keyIdentifierElement.getAttributeNS(null, "EncodingType");
            // An absent or empty EncodingType is accepted as Base64; any other value than the
            // expected one is rejected.
            if (encoding != null && !encoding.equals("") && !(encoding.equals(encodingType))) {
                log.error("KeyIdentifier supports Base64Encoding only");
                throw WSSecurityException.INVALID_SECURITY;
            }

            try {
                // Decodes the element's text content as Base64. A null result means no value and
                // is reported as an unavailable token, while malformed Base64 is reported as
                // invalid security.
                receivedKeyIdentifier = Base64.decode(keyIdentifierElement);
                if (receivedKeyIdentifier == null) {
                    log.error("cannot get keyIdentifier value for keyInfo");
                    throw WSSecurityException.SECURITY_TOKEN_UNAVAILABLE;
                }
            } catch (Base64DecodingException e) {
                log.error("", e);
                throw WSSecurityException.INVALID_SECURITY;
            }

            SecurityTokenSPI[] tokenSPIs = ((InternalWSSecurityContext) securityContext).getSecurityTokens();
            // Tokens are matched by byte-wise equality of key identifiers; the first match in the
            // context's token order wins.
            for (int i = 0; i < tokenSPIs.length; i++) {
                SecurityTokenSPI tokenSPI = tokenSPIs[i];
                if (Arrays.equals(receivedKeyIdentifier, tokenSPI.getKeyIdentifier())) {
                    resultSecurityTokenSPI = tokenSPI;
                    break;
                }
            }
            // Tokens in the Security header may not yet be in the context, so the header is
            // scanned as a fallback, matching by key identifier only (id is passed as null).
            if (resultSecurityTokenSPI == null) {
                // If token is not found, it can be located in Security header, it is processed latest
                SecurityTokenObject securityTokenObject = searchSecurityHeader(securityContext, null, receivedKeyIdentifier);
                if (securityTokenObject != null) {
                    resultSecurityTokenSPI = securityTokenObject.getSecurityToken();
                }
            }

            if (resultSecurityTokenSPI == null) {
                throw new TransformationException("empty", new Object[]{"Security token for STR transform was not resolved"});
            }

        } else {

            // the token is referenced by URI="#ID"
            String uri = referenceElement.getAttributeNS(null, "URI");
            String id = null;
            // Only same-document fragment references are supported: a URI of "#Token-1" yields the
            // id "Token-1", while a missing URI or one without a leading "#" is rejected.
            if (uri != null && uri.startsWith("#")) {
                id = uri.substring(1);
            }
            if (id == null) {
                throw new TransformationException("The uri must be a fragment : " + uri);
            }

            // resolve the token by its wsu:Id
            SecurityTokenSPI[] securityTokenSPIs = ((InternalWSSecurityContext) securityContext).getSecurityTokens();
            // Looks for the context token whose wsu Id equals the fragment; the first one found is
            // used.
            for (int i = 0; i < securityTokenSPIs.length; i++) {
                SecurityTokenSPI securityTokenSPI = securityTokenSPIs[i];
                if (id.equals(securityTokenSPI.getWsuId())) {
                    resultSecurityTokenSPI = securityTokenSPI;
                    break;
                }
            }

            if (resultSecurityTokenSPI == null) {
                // If token is not found, it can be located in Security header, it is processed latest
                SecurityTokenObject tokenObject = searchSecurityHeader(securityContext, id, null);
                if (tokenObject != null) {
                    resultSecurityTokenSPI = tokenObject.getSecurityToken();
                }
            }            

            if (resultSecurityTokenSPI == null) {
                log.error("SecurityToken not found : Id = " + id);
                throw WSSecurityException.INVALID_SECURITY;
            }
        }

        // From here both lookup paths share the same handling of the resolved token's element.
        Node resultNode = resultSecurityTokenSPI.getElement();
        // A token element with no parent cannot be canonicalized in its document context, so it is
        // attached under the reference and remembered in the fields for clean(). The local
        // strElement hides the field of the same name, so the field is assigned explicitly.
        if (resultNode.getParentNode() == null) {
            // attach the detached token to the SecurityTokenReference; clean() detaches it again
            strElement.appendChild(resultNode);
            this.strElement = strElement;
            this.resultNode = resultNode;
        }

        NamedNodeMap namedNodeMap = resultNode.getAttributes();
        // The attribute nodes are first copied into an array, because removing attributes while
        // walking the live NamedNodeMap would shift its indexes.
        Node[] nodes = new Node[namedNodeMap.getLength()];
        try {

            // For external tokens, every attribute except ValueType and namespace declarations is
            // taken off before canonicalization, so those attributes do not appear in the
            // transform output.
            if (resultSecurityTokenSPI.isExternal()) {
                // the token is external => we must remove his attributes
                for (int i = 0; i < namedNodeMap.getLength(); i++) {
                    nodes[i] = namedNodeMap.item(i);
                }
                for (int i = 0; i < nodes.length; i++) {
                    Node node = nodes[i];
                    String localName = node.getLocalName();
                    if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                        if (!"ValueType".equals(localName)
                                && !localName.startsWith("xmlns")) {
                            ((Element) resultNode).removeAttributeNode((Attr) node);
                        }
                    }
                }
            }

            // resolve the canonicalization method of this transform
            String canonicalizationAlgorithm = null;
            // Namespaces outside RC_SECURITY_URI_LIST take a ds:CanonicalizationMethod directly
            // among the transform element's children.
            if (!WSSecurity.RC_SECURITY_URI_LIST.contains(wsseNamespace)) {
                Element parameter = XMLUtils.selectNode(_transformObject.getElement().getFirstChild(), "http://www.w3.org/2000/09/xmldsig#", "CanonicalizationMethod", 0);
                if (parameter != null) {
                    canonicalizationAlgorithm = parameter.getAttribute("Algorithm");
                }
            } else {
                // RC namespaces wrap the method in wsse:TransformationParameters. The Algorithm
                // attribute is used only if exactly one CanonicalizationMethod is inside; with
                // zero or several, the algorithm stays null and no canonicalization is done.
                Element parameter = XMLUtils.selectNode(_transformObject.getElement().getFirstChild(), wsseNamespace, "TransformationParameters", 0);
                if (parameter != null) {
                    Node[] subParameters = WSSecurityHelper.getElementNS(WSSecurityImpl.getDsNamespace(), "CanonicalizationMethod", parameter);
                    if (subParameters != null && subParameters.length == 1) {
                        canonicalizationAlgorithm = ((Element) subParameters[0]).getAttribute("Algorithm");
                    }
                }
            }


            // A default namespace declaration is added after canonicalization to the resulting
            // bytes.
            XMLSignatureInput retVal = performTransform(canonicalizationAlgorithm, (Element) resultNode);
            retVal = addDefaultNamespace(retVal);

            return retVal;
        } catch (Exception e) {
            throw new TransformationException("", e);
        } finally {
            // Runs on success and failure alike, putting the removed attributes back on an
            // external token so that the element is unchanged after the transform.
            if (resultSecurityTokenSPI.isExternal()) {
                // the token is external => we must readd his attributes
                for (int i = 0; i < nodes.length; i++) {
                    Node node = nodes[i];
                    String localName = node.getLocalName();
                    if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                        if (!"ValueType".equals(((Attr) node).getName())
                                && !localName.startsWith("xmlns")) {
                            ((Element) resultNode).setAttributeNode((Attr) node);
                        }
                    }
                }
            }
        }

    }

    private XMLSignatureInput addDefaultNamespace(XMLSignatureInput retVal) throws IOException, CanonicalizationException, InvalidCanonicalizerException {
        // Works on the serialized output: the bytes are decoded as UTF-8, and the search covers
        // the whole string, so an xmlns=" anywhere in the output skips the insertion.
        String canonicalizedStr = new String(retVal.getBytes(), Constants.UTF_8);
        int index = canonicalizedStr.indexOf("xmlns=\"");
        if (index == -1) {
            // Add default namespace
            int spaceIndex = canonicalizedStr.indexOf(' ');
            // The declaration is inserted at the first space, which follows the root element's
            // name. For example, "<wsse:BinarySecurityToken ValueType=..." becomes
            // "<wsse:BinarySecurityToken xmlns="" ValueType=...". A new input is then built from
            // the rewritten bytes.
            canonicalizedStr = canonicalizedStr.substring(0, spaceIndex) + " xmlns=\"\"" + canonicalizedStr.substring(spaceIndex, canonicalizedStr.length());
            retVal = new XMLSignatureInput(canonicalizedStr.getBytes(Constants.UTF_8));
        }
        return retVal;
    }


    /**
     * Canonicalizes the resolved token with the given algorithm, if any
     *
     * @param canonicalizationAlgorithm
     * @param resultNode
     * @return
     * @throws InvalidTransformException
     * @throws IOException
     * @throws CanonicalizationException
     * @throws InvalidCanonicalizerException
     * @throws TransformationException
     * @throws TransformerException
     */

    protected XMLSignatureInput performTransform(String canonicalizationAlgorithm, Element resultNode) throws InvalidTransformException, IOException, CanonicalizationException, InvalidCanonicalizerException, TransformationException, TransformerException {
        // The canonicalization transform is built in the token's own document, and it runs on a
        // node input wrapping the token element.
        if (canonicalizationAlgorithm != null) {
            // perform the requested canonicalization
            Transform transform = new Transform(resultNode.getOwnerDocument(), canonicalizationAlgorithm, (NodeList) null);
            return transform.performTransform(new XMLSignatureInput(resultNode));
        } else {
            // Without an algorithm, the element itself is returned as the node input, with no
            // canonicalization.
            return new XMLSignatureInput(resultNode);
        }
    }

    /**
     * Method searchSecurityHeader
     *
     * @param securityContext
     * @param id
     * @param receivedKeyIdentifier
     * @return security token element
     */
    private SecurityTokenObject searchSecurityHeader(SecurityContext securityContext, String id, byte[] receivedKeyIdentifier) {
        // Walks only the direct element children of the Security header element stored in the
        // context.
        Element securityElement = ((InternalWSSecurityContext) securityContext).getSecurityElement();
        NodeList nodeList = securityElement.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) nodeList.item(i);
                String localName = element.getLocalName();
                // Only BinarySecurityToken and UsernameToken elements in the context's wsse
                // namespace are considered; other children are skipped without being parsed.
                if (!(securityContext.getWsseNamespace().equals(element.getNamespaceURI()) && ("BinarySecurityToken".equals(localName) || "UsernameToken".equals(localName)))) {
                    continue;
                }
                SecurityTokenObject tokenObject = null;
                // Each candidate is parsed into a token object so that its wsu Id and key
                // identifier can be compared.
                tokenObject = new SecurityTokenObject(securityContext, element);

                SecurityTokenSPI tokenSPI = tokenObject.getSecurityToken();
                // The id takes precedence when both are given. Otherwise the key identifier is
                // compared byte by byte, and the first matching child is returned.
                if (id != null && id.equals(tokenSPI.getWsuId())) {
                    return tokenObject;
                } else if (receivedKeyIdentifier != null && Arrays.equals(receivedKeyIdentifier, tokenSPI.getKeyIdentifier())) {
                    return tokenObject;
                }
            }
        }
        // Null tells the caller that neither the context nor the header held the token.
        return null;
    }


    /**
     * Method engineGetURI
     *
     * @return URI of transform
     */
    protected String engineGetURI() {
        // Chooses the URI per call from the wsse namespace in the current security context.
        SecurityContext securityContext = (SecurityContext) Current.getCallContext().getContextData().get(WSSecurityImpl.WSSECURITY_CONTEXT_KEY);
        String wsseNamespace = null;
        if (securityContext != null) {
            wsseNamespace = securityContext.getWsseNamespace();
        }
        // A namespace outside RC_SECURITY_URI_LIST is answered with the older STR-Transform URI.
        // An RC namespace gets RC_STR_TRANSFORM_URI.
        if (!WSSecurity.RC_SECURITY_URI_LIST.contains(wsseNamespace)) {
            return "http://schemas.xmlsoap.org/2003/06/STR-Transform";
        }

        return RC_STR_TRANSFORM_URI;
    }


    /**
     * removes the resolved security token appended to the SecurityTokenReference
     */
    public void clean() {
        // Only undoes an attachment made by enginePerformTransform. The fields are not reset
        // afterwards.
        if (strElement != null) {
            strElement.removeChild(resultNode);
        }
    }
}
