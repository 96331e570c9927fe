/*
 * Wraps an Apache XML Security KeyInfo for a WS-Security object and finds the key material behind
 * it. In generate mode, doFinal fills the KeyInfo from a KeyInfoConf: it resolves the named
 * security token through the parent's security context and then writes a SecurityTokenReference
 * holding a KeyIdentifier or Reference, or it writes a KeyName. In receive mode, doFinal resolves
 * the token from the received KeyInfo's child elements and records the reference mode and ids,
 * which setupKeyInfoConf later copies back into a KeyInfoConf. The key getters use the resolved
 * token first, so doFinal has to run before them if the token is to be used.
 */
package com.ixretia.wasp.security.ws.impl;

import com.garnetor.debug.Category;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.KeyName;
import org.apache.xml.security.keys.keyresolver.KeyResolverException;
import org.apache.xml.security.utils.Base64;
import com.ixretia.wasp.security.secext.utils.ElementProxy;
import com.ixretia.wasp.security.ws.iface.WSSecurity;

import java.security.Key;

import org.ixretia.wasp.security.ws.SecurityTokenSPI;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.KeyInfoConf;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WSKeyInfoImpl implements WSKeyInfo {

    /** Field cat */
    private static Category cat =
        Category.getCategory(WSKeyInfoImpl.class.getName());

    /**
     * Null when the template constructor gets no KeyInfoConf; the key getters then fall back to
     * the context's default KeyInfo.
     */
    private KeyInfo apacheKeyInfo = null;
    private WSSecurityObject parent = null;
    private KeyInfoConf keyInfoConf = null;
    /**
     * Set by doFinalGenerate from the referenced token object, or by doFinalReceive from the first
     * child element that WSKeyResolver can resolve.
     */
    private SecurityTokenSPI securityToken = null;
    /**
     * mode, referencedWsuId, strWsuId and wsuId are filled only by doFinalReceive and stay null on
     * the generate path.
     */
    private String mode = null;
    private String referencedWsuId = null;
    private String strWsuId = null;
    private String wsuId = null;

    //if the WSSecurityObject is used as template
    public WSKeyInfoImpl(WSSecurityObject parent, KeyInfoConf keyInfoConf) throws WSSecurityException {
        this.parent = parent;
        this.keyInfoConf = keyInfoConf;
        // The local variable shadows the field, so the new KeyInfo is stored only through
        // setWrappedKeyInfo below.
        KeyInfo apacheKeyInfo = new KeyInfo(parent.getSecurityContext().getMessageDocument()); //create new keyInfo
        // the element carries its namespace declaration, as it may go where no ancestor declares it
        Element keyInfoElement = apacheKeyInfo.getElement();
        keyInfoElement.setAttributeNS("http://www.w3.org/2000/xmlns/",
                keyInfoElement.getPrefix() == null ? "xmlns" : "xmlns:" + keyInfoElement.getPrefix(), keyInfoElement.getNamespaceURI());
        // Without a configuration the KeyInfo built above is dropped and the field stays null.
        if (this.keyInfoConf != null) {
            setWrappedKeyInfo(apacheKeyInfo);
        }
    }

    //if the WSSecurityObject is used for Message received
    public WSKeyInfoImpl(WSSecurityObject parent, KeyInfo apacheKeyInfo) throws WSSecurityException {
        this.parent = parent;
        setWrappedKeyInfo(apacheKeyInfo);
    }

    public void doFinal() throws WSSecurityException {
        // The parent's processing mode picks the branch; any mode other than PM_GENERATE is
        // handled as a received message.
        if (parent.getMode() == WSSecurityObject.PM_GENERATE) { // generate mode
            doFinalGenerate();
        } else {
            doFinalReceive();
        }
    }

    private void doFinalGenerate() throws WSSecurityException {
        KeyInfo wrappedKeyInfo = getWrappedKeyInfo();
        if (wrappedKeyInfo != null) {
            // The configured wsu id becomes the KeyInfo element's Id so that other parts of the
            // message can point at it.
            String id = keyInfoConf.getWsuId();
            if (id != null) {
                wrappedKeyInfo.setId(id);
            }
        }

        if (keyInfoConf != null) {
            InternalWSSecurityContext context = getSecurityContext();
            // Every mode below needs the token id, as it names the object to resolve and, for
            // Reference and KeyName, the text that is written.
            if (keyInfoConf.getSecurityTokenId() == null) { // security token id not set
                cat.error("SecurityTokenId in the KeyInfo is not set");
                throw WSSecurityException.INVALID_SECURITY;
            }
            // A null mode is grouped with keyidentifier and reference; the test at 404 then sends
            // it to the Reference branch.
            if (keyInfoConf.getSecurityTokenMode() == null
                || "keyidentifier".equals(keyInfoConf.getSecurityTokenMode()) ||
                    "reference".equals(keyInfoConf.getSecurityTokenMode())) {
                Object o = context.resolveSecurityObjectById(keyInfoConf.getSecurityTokenId());
                // The id has to resolve to a SecurityTokenObject; any other security object under
                // that id is rejected just like a missing one.
                if (o == null || !(o instanceof SecurityTokenObject)) { // security token not found
                    cat.error("Reference security token is not security token or is not defined: id=" + keyInfoConf.getSecurityTokenId());
                    throw WSSecurityException.INVALID_SECURITY;
                }
                securityToken = ((SecurityTokenObject) o).getSecurityToken();
                if (keyInfoConf.getSecurityTokenMode() != null
                    && !"reference".equals(keyInfoConf.getSecurityTokenMode())) { // KeyIdentifier
                    String wssePrefix = ElementProxy.getDefaultPrefix(getSecurityContext().getWsseNamespace());
                    String encodingType = null;
                    String wsseNamespace = context.getWsseNamespace();
                    // Namespaces outside RC_SECURITY_URI_LIST get a prefix-qualified type such as
                    // prefix:Base64Binary, while listed ones get the spec location followed by
                    // #Base64Binary.
                    if (! WSSecurity.RC_SECURITY_URI_LIST.contains(wsseNamespace)){
                        encodingType =
                             wssePrefix + ":" + "Base64Binary";
                    }else{
                        encodingType =
                             WSSecurityHelper.fromNs2SpecLocation(wsseNamespace)  + "#" + "Base64Binary";
                    }
                    Element STR = createSTRElement(context);
                    // A null identifier means the token type has no KeyIdentifier form, so this
                    // mode cannot be used with it.
                    byte[] tokenId = securityToken.getKeyIdentifier();
                    if (tokenId == null) {
                        cat.error("KeyIdentifier reference in KeyInfo/SecurityTokenReference used on token, that does not support KeyIdentifier");
                        throw WSSecurityException.INVALID_SECURITY;
                    }
                    Element keyId =
                            context.getMessageDocument().createElementNS(getSecurityContext().getWsseNamespace(),
                                WSSecurityImpl.getWssePrefix() + ":" + "KeyIdentifier");
                    keyId.setAttributeNS(null, "ValueType", securityToken.getKeyIdentifierValueType());
                    keyId.setAttributeNS(null, "EncodingType", encodingType);
                    // The raw identifier bytes are Base64 encoded into the element text.
                    keyId.appendChild(context.getMessageDocument().createTextNode(Base64.encode(tokenId)));
                    STR.appendChild(keyId);
                    wrappedKeyInfo.addUnknownElement(STR);
                    // Declares the wsse prefix on the reference element so it stays resolvable
                    // wherever the KeyInfo is placed.
                    WSSecurityHelper.addNamespacePrefix(getSecurityContext().getWsseNamespace(), wssePrefix, STR);
                } else {
                    String wssePrefix = ElementProxy.getDefaultPrefix(getSecurityContext().getWsseNamespace());
                    Element STR = createSTRElement(context);
                    Element keyReference =
                            context.getMessageDocument().createElementNS(getSecurityContext().getWsseNamespace(),
                                WSSecurityImpl.getWssePrefix() + ":" + "Reference");
                    // A local fragment reference to the token id, e.g. id tok1 gives URI #tok1.
                    keyReference.setAttributeNS(null, "URI", "#" + keyInfoConf.getSecurityTokenId());
                    STR.appendChild(keyReference);
                    wrappedKeyInfo.addUnknownElement(STR);
                    WSSecurityHelper.addNamespacePrefix(getSecurityContext().getWsseNamespace(), wssePrefix, STR);
                }
            } else if ("keyname".equals(keyInfoConf.getSecurityTokenMode())) {
                // The KeyName is appended before the token is resolved, so if the lookup below
                // fails the exception is thrown with the KeyName already in the KeyInfo.
                getWrappedKeyInfo().add(new KeyName(getSecurityContext().getMessageDocument(), keyInfoConf.getSecurityTokenId()));
                Object o = context.resolveSecurityObjectById(keyInfoConf.getSecurityTokenId());
                if (o == null || !(o instanceof SecurityTokenObject)) { // security token not found
                    cat.error("reference security token is not security token or is not defined: id=" + keyInfoConf.getSecurityTokenId());
                    throw WSSecurityException.INVALID_SECURITY;
                }
                securityToken = ((SecurityTokenObject) o).getSecurityToken();
            } else {
                // Any other mode string, including one differing only in case, is rejected.
                cat.error("unknown security token mode in keyinfo: " + keyInfoConf.getSecurityTokenMode());
                throw WSSecurityException.INVALID_SECURITY;
            }
        }
    }

    private Element createSTRElement(InternalWSSecurityContext context) {
        Element STR =
                context.getMessageDocument().createElementNS(getSecurityContext().getWsseNamespace(),
                    WSSecurityImpl.getWssePrefix() + ":" + "SecurityTokenReference");
        // The reference element gets a wsu Id only when the configuration has one, using the
        // default prefix of the context's wsu namespace.
        String strWsuId = keyInfoConf.getStrWsuId();
        if (strWsuId != null) {
            String wsuNamespace = getSecurityContext().getWsuNamespace();
            STR.setAttributeNS(wsuNamespace, ElementProxy.getDefaultPrefix(wsuNamespace) + ":" + "Id", strWsuId);
        }
        return STR;
    }

    private void doFinalReceive() throws WSSecurityException {
        KeyInfo wrappedKeyInfo = getWrappedKeyInfo();
        if (wrappedKeyInfo == null) {
            return;
        }
        // Only the first child that resolves is kept; the securityToken check skips the resolver
        // for every later sibling.
        for (Node child = wrappedKeyInfo.getElement().getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && securityToken == null) {
                securityToken = WSKeyResolver.resolverSecurityToken((Element) child, getSecurityContext());
                if (securityToken != null) {
                    referencedWsuId = securityToken.getWsuId();
                }
            }
        }
        Element keyInfoElement = wrappedKeyInfo.getElement();
        // DOM returns an empty string rather than null when the attribute is missing, so wsuId is
        // empty, not null, in that case.
        wsuId =
            keyInfoElement.getAttributeNS(
                getSecurityContext().getWsuNamespace(),
                "Id");
        NodeList nodeList = null;
        // getElementsByTagNameNS searches all descendants in document order, so only the first
        // SecurityTokenReference is looked at.
        if ((nodeList =
                keyInfoElement.getElementsByTagNameNS(
                    getSecurityContext().getWsseNamespace(),
                    "SecurityTokenReference")).getLength()
            > 0) { //we have SecurityTokenReference
            Element strElement = (Element) nodeList.item(0);
            strWsuId = strElement.getAttributeNS(getSecurityContext().getWsuNamespace(), "Id");
            // An empty string is turned into null so that setupKeyInfoConf does not copy an empty
            // id.
            if (strWsuId != null && strWsuId.length() == 0) {
                strWsuId = null;
            }
            // A Reference child wins over a KeyIdentifier; if the reference element holds neither,
            // mode stays null.
            if ((strElement.getElementsByTagNameNS(
                    getSecurityContext().getWsseNamespace(),
                    "Reference")).getLength()
                > 0) {
                mode = "reference";
            } else if ((strElement.getElementsByTagNameNS(getSecurityContext().getWsseNamespace(), "KeyIdentifier")).getLength() > 0) {
                mode = "keyidentifier";
            }
        } else if ((nodeList = keyInfoElement.getElementsByTagNameNS(keyInfoElement.getNamespaceURI(), "KeyName")).getLength() > 0) { //we have KeyName
            mode = "keyname";
        }
        if (securityToken != null) {
            cat.debug("security token object found");
        } else {
            cat.debug("security token object not found");
        }
    }

    /**
     * Method getEncryptingKey
     *
     * @return Key
     */
    public Key getEncryptingKey() throws WSSecurityException {

        // A resolved token takes precedence over any key the KeyInfo could yield.
        if (securityToken != null) {
            return securityToken.getEncryptingKey();
        }

        KeyInfo ki = getKeyInfo();
        if (ki == null) {
            return null;
        }
        try {
            // For encryption a public key is preferred, and a secret key is tried only when no
            // public key resolves.
            Key key = ki.getPublicKey();
            if (key != null) {
                return key;
            } else {
                key = ki.getSecretKey();
            }
            return key;
        } catch (KeyResolverException e) {
            cat.error("", e);
            // Resolver failures are logged and reported as INVALID_SECURITY instead of being
            // passed on.
            throw WSSecurityException.INVALID_SECURITY;
        }
    }

    /**
     * Method getDecryptingKey
     *
     * @return Key
     * @throws WSSecurityException
     */
    public Key getDecryptingKey() throws WSSecurityException {
        if (securityToken != null) {
            return securityToken.getDecryptingKey();
        }
        KeyInfo ki = getKeyInfo();
        if (ki == null) {
            return null;
        }

        try {
            // Decryption uses only a secret key; a KeyInfo that holds just a public key yields
            // whatever getSecretKey returns.
            return ki.getSecretKey();
        } catch (KeyResolverException e) {
            cat.error("", e);
            throw WSSecurityException.INVALID_SECURITY;
        }
    }

    public Key getSigningKey() throws WSSecurityException {
        if (securityToken != null) {
            return securityToken.getSigningKey();
        }
        KeyInfo ki = getKeyInfo();
        if (ki == null) {
            return null;
        }
        try {
            // Like decryption, signing without a token uses only the secret key.
            return ki.getSecretKey();
        } catch (KeyResolverException e) {
            cat.error("", e);
            throw WSSecurityException.INVALID_SECURITY;
        }
    }

    public Key getAuthenticatingKey() throws WSSecurityException {
        if (securityToken != null) {
            return securityToken.getAuthenticatingKey();
        }
        KeyInfo ki = getKeyInfo();
        if (ki == null) {
            return null;
        }
        try {
            // Same order as getEncryptingKey: public key first, then secret key.
            Key key = ki.getPublicKey();
            if (key != null) {
                return key;
            } else {
                key = ki.getSecretKey();
            }
            return key;
        } catch (KeyResolverException e) {
            cat.error("", e);
            throw WSSecurityException.INVALID_SECURITY;
        }
    }

    /**
     * if parent has no KeyInfo, then search a default one in the SecurityContext
     * @return KeyInfo
     * @throws WSSecurityException
     */
    protected KeyInfo getKeyInfo() throws WSSecurityException {
        // The fallback applies only when this object has no KeyInfo of its own; a present but
        // empty KeyInfo is still used.
        if (getWrappedKeyInfo() == null) {
            // A null default from the context makes every key getter return null instead of
            // throwing.
            WSKeyInfo defKI = this.getSecurityContext().getDefaultWSKeyInfo();
            if (defKI == null) {
                return null;
            } else {
                return defKI.getWrappedKeyInfo();
            }
        } else {
            return getWrappedKeyInfo();
        }
    }

    private void setWrappedKeyInfo(KeyInfo apacheKeyInfo) throws WSSecurityException {
        this.apacheKeyInfo = apacheKeyInfo;
    }

    public KeyInfo getWrappedKeyInfo() {
        return apacheKeyInfo;
    }

    private InternalWSSecurityContext getSecurityContext() {
        return parent.getSecurityContext();
    }

    public boolean setupKeyInfoConf(KeyInfoConf keyInfoConf) {
        // Returns false without touching the configuration when there is no KeyInfo to describe.
        if( getWrappedKeyInfo() == null) {
            return false;
        }
        //set conf
        keyInfoConf.setSecurityTokenMode(mode);
        // The mode and token id are always overwritten, even with null, e.g. when no token
        // resolved or no reference element was found.
        keyInfoConf.setSecurityTokenId(referencedWsuId);
        // The reference id is copied only when present, so a value already in the configuration
        // survives when the received reference had none.
        if (strWsuId != null) {
            keyInfoConf.setStrWsuId(strWsuId);
        }
        return true;
    }

    public SecurityTokenSPI getSecurityTokenSPI() {
        // Null until doFinal has resolved a token.
        return securityToken;
    }
}
