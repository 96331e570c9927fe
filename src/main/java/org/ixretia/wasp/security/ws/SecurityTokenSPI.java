/*
 * Wraps a DOM security-token element in a SecurityTokenElementProxy, for either a token being
 * generated into the message document or a token element that was received. Subclasses supply the
 * keys, key identifier, value type and type, and finish processing in doFinal with PM_GENERATE or
 * PM_RECEIVE. Attribute, child-element and Base64-text helpers all write through getElement, so
 * every change lands on the proxied element. The generating constructor stamps a fresh wsu:Id at
 * once. The receiving constructor keeps whatever Id the element already carries.
 */
package org.ixretia.wasp.security.ws;

import com.garnetor.debug.Category;
import com.garnetor.util.UUID;
import org.apache.xml.security.exceptions.XMLSecurityException;
import com.ixretia.wasp.security.secext.utils.ElementProxy;
import org.apache.xml.security.utils.XMLUtils;
import com.ixretia.wasp.security.ws.iface.WSSecurity;
import com.ixretia.wasp.security.ws.impl.SecurityTokenElementProxy;
import com.ixretia.wasp.security.ws.impl.WSSecurityHelper;
import com.ixretia.wasp.security.ws.impl.WSSecurityImpl;

import java.security.Key;

import org.ixretia.wasp.security.ws.conf.SecurityTokenConf;
import org.ixretia.wasp.webservice.Current;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SPI for security token.
 */
public abstract class SecurityTokenSPI {

    /**
     * Logs parse failures just before they are replaced by the shared INVALID_SECURITY_TOKEN
     * exception.
     */
    private final static Category cat = Category.getCategory(SecurityTokenSPI.class.getName());

    private SecurityContext securityContext;
    private SecurityTokenElementProxy elementProxy;
    /**
     * True only when the generating constructor is told so; received tokens are always
     * non-external.
     */
    private boolean isExternal;

    /**
     * Process modes passed to doFinal: 0 builds an outgoing token, 1 handles a received one.
     */
    public static final int PM_GENERATE = 0;
    public static final int PM_RECEIVE = 1;

    public SecurityTokenSPI(SecurityContext securityContext, boolean isExternal) {
        this.elementProxy = new SecurityTokenElementProxy(this, securityContext.getMessageDocument());
        this.securityContext = securityContext;
        this.isExternal = isExternal;
        // Must run after securityContext is assigned, because setWsuId reads the wsu namespace
        // from it; getBaseLocalName is called here during construction, so a subclass override
        // runs before the subclass's own fields are initialized.
        setUniqueWsuId();
    }

    /**
     * Wraps an existing element; an XMLSecurityException while reading it is logged and turned
     * into INVALID_SECURITY_TOKEN, and no new wsu Id is generated.
     */
    public SecurityTokenSPI(Element element, SecurityContext securityContext) {
        try {
            this.elementProxy = new SecurityTokenElementProxy(this, element, "");
        } catch (XMLSecurityException e) {
            cat.error("", e);
            throw WSSecurityException.INVALID_SECURITY_TOKEN;
        }
        this.securityContext = securityContext;
        this.isExternal = false;
    }

    /** finishes token processing in the given mode (PM_GENERATE or PM_RECEIVE) */
    public abstract void doFinal(int processMode) throws WSSecurityException;

    public Element getElement() {
        return elementProxy.getElement();
    }

    public Document getDocument() {
        return elementProxy.getDocument();
    }

    public SecurityContext getSecurityContext() {
        return securityContext;
    }

    /**
     * Builds the Id from the base local name plus a UUID, for example "BinarySecurityToken-"
     * followed by the generated value.
     */
    public void setUniqueWsuId() {
        setWsuId(getBaseLocalName() + "-" + UUID.uuidgen());
    }

    public void setWsuId(String wsuId) {
        addAnyAttribute(getSecurityContext().getWsuNamespace(), WSSecurityImpl.getWsuPrefix(), "Id", wsuId);
    }

    /**
     * Reads the Id under the fixed WSSecurity.KNOWN_WSU_URI namespace, independent of the context
     * namespace that setWsuId writes with.
     */
    public String getWsuId() {
        return WSSecurityHelper.getAttributeNS(WSSecurity.KNOWN_WSU_URI, "Id", getElement());
    }

    public abstract byte[] getKeyIdentifier();

    public abstract String getValueType();

    /**
     * If either namespace or prefix is null, both are dropped and the attribute is unqualified;
     * otherwise the name is qualified, e.g. ("uri", "wsu", "Id") becomes "wsu:Id".
     */
    public void addAnyAttribute(String attrNamespaceURI, String attrNamespacePrefix, String attrLocalName, String attrValue) {
        if (attrNamespaceURI == null || attrNamespacePrefix == null) {
            attrNamespaceURI = null;
            attrNamespacePrefix = null;
        }
        if (attrNamespacePrefix != null) {
            attrLocalName = attrNamespacePrefix + ":" + attrLocalName;
        }
        getElement().setAttributeNS(attrNamespaceURI, attrLocalName, attrValue);
    }

    public void addAnyAttribute(String attrName, String attrValue) {
        addAnyAttribute(null, null, attrName, attrValue);
    }

    public void addAnyElement(Element element) {
        getElement().appendChild(element);
        // Adds a line break after the appended child so the serialized token stays readable.
        XMLUtils.addReturnToElement(getElement());
    }

    public Element addAnyElement(String namespaceURI, String prefix, String localName) {
        // A null or empty prefix gives an unprefixed name; prefix "ds" with local name "KeyInfo"
        // gives "ds:KeyInfo".
        Element el = getDocument().createElementNS(
                namespaceURI,
                ((prefix == null || ("").equals(prefix)) ? "" : (prefix + ":")) +
                localName);
        addAnyElement(el);
        return el;
    }

    public void addBase64Text(byte[] data) {
        elementProxy.addBase64Text(data);
    }

    /**
     * Decodes the element's text content; read failures are logged and reported as
     * INVALID_SECURITY_TOKEN.
     */
    public byte[] getBytesFromTextChild() {
        try {
            return elementProxy.getBytesFromTextChild();
        } catch (XMLSecurityException e) {
            cat.error("", e);
            throw WSSecurityException.INVALID_SECURITY_TOKEN;
        }
    }

    public static String getDefaultPrefix(String namespace) {
        return ElementProxy.getDefaultPrefix(namespace);
    }


    public abstract Key getEncryptingKey() throws WSSecurityException;

    public abstract Key getDecryptingKey() throws WSSecurityException;

    public abstract Key getSigningKey() throws WSSecurityException;

    /** returns Key used for authentication */
    public abstract Key getAuthenticatingKey() throws WSSecurityException;

    /** gets token configuration received in runtime */
    public abstract SecurityTokenConf getReceivedConf();

    public abstract String getType();

    public String getBaseNamespace() {
        SecurityContext securityContext = getSecurityContext();
        // Tokens built without a context fall back to the one stored in the current call context
        // under WSSECURITY_CONTEXT_KEY.
        if (securityContext == null) {
            securityContext = (SecurityContext) Current.getCallContext().getContextData().get(WSSecurityImpl.WSSECURITY_CONTEXT_KEY);
        }
        return securityContext.getWsseNamespace();
    }

    /**
     * Default element name, also used as the prefix of generated wsu Ids; subclasses may override
     * it.
     */
    public String getBaseLocalName() {
        return "BinarySecurityToken";
    }

    /** accessor for external flag */
    public boolean isExternal() {
        return isExternal;
    }

    /**
     * By default the key identifier's value type is the token's own value type.
     */
    public String getKeyIdentifierValueType() {
        return getValueType();
    }
}
