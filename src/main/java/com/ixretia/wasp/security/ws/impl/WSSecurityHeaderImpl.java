/*
 * Builds a WS-Security header into a SOAP envelope for sending, or processes a received one. In
 * either mode, the token, signature, encrypted-key and reference-list objects created against this
 * instance are registered here by their wsu id, so later objects can resolve earlier ones. On
 * receipt, decryptAndVerify publishes this instance in the call context, processes configured
 * external tokens and then each child of the Security element in document order. It then hands the
 * recorded configurations, renumbered, to an optional validator and finally detaches the Security
 * element from the SOAP Header.
 */
package com.ixretia.wasp.security.ws.impl;

import com.garnetor.debug.Category;
import com.ixretia.wasp.security.ws.iface.WSSecurity;
import com.ixretia.wasp.security.ws.iface.WSSecurityHeader;
import com.ixretia.wasp.security.ws.iface.WSTimestampHeader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.garnetor.config.Configurator;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.PStore;
import org.ixretia.wasp.security.ws.IncomingValidator;
import org.ixretia.wasp.security.ws.SecurityTokenHandlerSPI;
import org.ixretia.wasp.security.ws.SecurityTokenSPI;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.EncryptedDataConf;
import org.ixretia.wasp.security.ws.conf.EncryptedKeyConf;
import org.ixretia.wasp.security.ws.conf.ExternalSecurityTokensConf;
import org.ixretia.wasp.security.ws.conf.MessageConf;
import org.ixretia.wasp.security.ws.conf.OrderedElementConf;
import org.ixretia.wasp.security.ws.conf.ReferenceListConf;
import org.ixretia.wasp.security.ws.conf.SecurityTokenConf;
import org.ixretia.wasp.security.ws.conf.SignatureConf;
import org.ixretia.wasp.security.ws.conf.WSSEGlobalConf;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Which constructor is used decides the mode. The first builds a new Security element and attaches
 * it. The second adopts existing Header and Security elements, so documentElement stays null in
 * that mode.
 */
public class WSSecurityHeaderImpl implements WSSecurityHeader, InternalWSSecurityContext {

    private static Category log = Category.getCategory("com.ixretia.wasp.security.ws.com.WSSecurityHeader");

    private Document message = null;
    private Vector tokenHandlers;

    private String wsseNamespace;
    private String wsuNamespace;
    private WSSEGlobalConf globalConfiguration;
    private long clockSkew;

    /**
     * Set only by createHeaderElement, which the sending constructor alone calls.
     */
    private Element documentElement = null;
    private String soapNamespaceUri = null;
    private String soapPrefix = null;
    /**
     * The Security element itself: created in the sending mode, or the received element in the
     * receiving mode; all prepending and the final removal act on it.
     */
    private Element constructionElement = null;
    /**
     * Keyed by wsu id, so an object with an id already present replaces the earlier one.
     */
    private Map securityObjects = new HashMap();
    private Map signatures = new HashMap();
    private Element bodyElement = null;
    private List securityTokens = null;
    private Element headerElement = null;
    private PStore pStore;
    /**
     * Stays null until decryptAndVerify has created it.
     */
    private MessageConf messageConf = null;
    /**
     * Each receiving list holds the configurations reported through the addReceived methods, in
     * arrival order per kind.
     */
    Vector tokenConfs = new Vector();
    Vector signatureConfs = new Vector();
    Vector dataConfs = new Vector();
    Vector encryptedKeyConfs = new Vector();
    Vector referenceListConfs = new Vector();
    /**
     * Shared counter for all five addReceived methods, so it records the arrival sequence across
     * every kind, not within one kind.
     */
    int order = 0;

    /**
     * Finds or creates the SOAP Header, then appends a new Security element to it. Timestamp
     * prepending happens afterwards, so the timestamp ends up as the first child.
     */
    public WSSecurityHeaderImpl(Document message, Vector tokenHandlers, String wsseNamespace, String wsuNamespace, String role, String mustUnderstand, WSSEGlobalConf globalConf, Element timestampElement) throws WSSecurityException {
        this.message = message;
        this.tokenHandlers = tokenHandlers;
        this.wsseNamespace = wsseNamespace;
        this.wsuNamespace = wsuNamespace;
        this.globalConfiguration = globalConf;
        createHeaderElement(role, mustUnderstand);
        headerElement.appendChild(constructionElement);

        // The timestamp is placed in the header only for the late-draft namespaces; for other
        // namespaces a supplied timestamp element is ignored here.
        if (WSSecurity.LATE_DRAFT_SECURITY_URI_LIST.contains(wsseNamespace)) {
            if (timestampElement != null) {
                prependSecurityElement(timestampElement);
            }
        }

        securityTokens = new LinkedList();

        try {
            // A BadPasswordException is logged and surfaced only as the generic INVALID_SECURITY
            // error, so the caller cannot tell it apart from other header faults.
            pStore = PStore.getInstance(null);
        } catch (BadPasswordException ex) {
            log.error("", ex);
            throw WSSecurityException.INVALID_SECURITY;
        }
    }

    /**
     * Adopts an already parsed header; the SOAP prefix and namespace are taken from the Header
     * element, not from the envelope.
     */
    public WSSecurityHeaderImpl(Element soapHeaderElement, Element securityHeaderElement, Vector tokenHandlers, String wsseNamespace, WSSEGlobalConf globalConf, long clockSkew) throws WSSecurityException {
        this.tokenHandlers = tokenHandlers;
        this.wsseNamespace = wsseNamespace;
        this.globalConfiguration = globalConf;
        this.clockSkew = clockSkew;

        // For namespaces outside the RC list, the trailing "secext" is replaced by "utility", e.g.
        // "urn:x/secext" gives "urn:x/utility"; the last six characters are cut without checking
        // what they are.
        if (!WSSecurity.RC_SECURITY_URI_LIST.contains(this.wsseNamespace)) {
            this.wsuNamespace = wsseNamespace.substring(0, wsseNamespace.length() - "secext".length()) + "utility";
        } else {
            // For RC namespaces the first "secext" may sit anywhere, e.g. "urn:x/secext-1.0" gives
            // "urn:x/utility-1.0"; without it no wsu namespace can be derived, so the header is
            // rejected.
            final int index = wsseNamespace.indexOf("secext");
            if (index == -1) {
                log.error("Unable to determine wsu namespace");
                throw WSSecurityException.INVALID_SECURITY;
            }
            this.wsuNamespace = wsseNamespace.substring(0, index) + "utility" + wsseNamespace.substring(index + "secext".length());
        }

        // The document is taken from the Security element, so both elements must belong to the
        // same document.
        message = securityHeaderElement.getOwnerDocument();
        this.constructionElement = securityHeaderElement;
        this.headerElement = soapHeaderElement;
        this.soapPrefix = headerElement.getPrefix();
        this.soapNamespaceUri = headerElement.getNamespaceURI();

        securityTokens = new LinkedList();

        try {
            pStore = PStore.getInstance(null);

        } catch (BadPasswordException ex) {
            log.error("", ex);
            throw WSSecurityException.INVALID_SECURITY;
        }
    }

    /**
     * Scans only direct children of the envelope that are in its own namespace, remembering Body
     * and Header. If several Header children occur, the last one wins.
     */
    private void createHeaderElement(String role, String mustUnderstand) throws WSSecurityException {
        documentElement = message.getDocumentElement();
        soapNamespaceUri = documentElement.getNamespaceURI();
        soapPrefix = documentElement.getPrefix();

        NodeList childs = documentElement.getChildNodes();
        for (int i = 0; i < childs.getLength(); i++) {
            Node child = childs.item(i);

            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            if (!soapNamespaceUri.equals(child.getNamespaceURI())) {
                continue;
            }

            String childLocalName = child.getLocalName();

            if (childLocalName.equals("Body")) {
                bodyElement = (Element) child;
                continue;
            }

            if (childLocalName.equals("Header")) {
                headerElement = (Element) child;

                // a role-specific header may not be added next to a security header without soap:role
                if ( role != null ){
                    // With a role requested, any existing Security header in a known namespace
                    // must carry soap:role. For example, one without it makes the construction
                    // fail before anything is added.
                    NodeList headerChilds = child.getChildNodes();
                    for ( int j=0; j < headerChilds.getLength(); j++){
                        Node headerChild = headerChilds.item(j);
                        if ( headerChild.getNodeType() != Node.ELEMENT_NODE ) continue;
                        if ( !headerChild.getLocalName().equals("Security") ) continue;
                        if ( !WSSecurity.KNOWN_SECURITY_URI_LIST.contains(headerChild.getNamespaceURI() )) continue;
                        if ( !((Element) headerChild).hasAttributeNS(soapNamespaceUri, "role")) {
                            throw new WSSecurityException(null,"There is already a security header without defined soap:role");
                        }
                    }
                }

                continue;
            }
        }

        // A missing Header is created with the envelope's prefix and placed before Body. If no
        // Body was found, insertBefore with a null reference appends it at the end, as DOM
        // defines.
        if (headerElement == null) {
            // create header element for construction
            if (soapPrefix != null && soapPrefix.length() != 0) {
                headerElement = message.createElementNS(soapNamespaceUri, soapPrefix + ":" + "Header");
            } else {
                headerElement = message.createElementNS(soapNamespaceUri, "Header");
            }
            documentElement.insertBefore(headerElement, bodyElement);
        }


        // create security element
        constructionElement = message.createElementNS(getWsseNamespace(), WSSecurityImpl.getWssePrefix() + ":" + "Security");
        // Both wsse and wsu prefixes are declared on the Security element itself, so its children
        // can use them wherever it is placed.
        constructionElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + WSSecurityImpl.getWssePrefix(), getWsseNamespace());
        constructionElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + WSSecurityImpl.getWsuPrefix(), getWsuNamespace());

        // A default-namespace envelope has no prefix for soap attributes, so one is invented and
        // declared.
        if (soapPrefix == null || soapPrefix.length() == 0) {
            soapPrefix = "soap";
            // Avoids clashing with the wsu prefix; e.g. if wsu were "soap", "soapx" is used.
            if (WSSecurityImpl.getWsuPrefix().equals(soapPrefix)) {
                soapPrefix = soapPrefix + 'x';
            }

            // This check runs on the possibly changed prefix; on a match the wsu prefix is
            // appended, e.g. "soap" plus "wsu" gives "soapwsu".
            if (WSSecurityImpl.getWssePrefix().equals(soapPrefix)) {
                soapPrefix = soapPrefix + WSSecurityImpl.getWsuPrefix();
            }

            constructionElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + soapPrefix, soapNamespaceUri);
        }

        // An absent mustUnderstand defaults to "1", so the header is mandatory unless the caller
        // says otherwise.
        if (mustUnderstand == null) {
            mustUnderstand = "1";
        }
        constructionElement.setAttributeNS(soapNamespaceUri, soapPrefix + ":" + "mustUnderstand", mustUnderstand);

        if (role != null) {
            constructionElement.setAttributeNS(soapNamespaceUri, soapPrefix + ":" + "role", role);
        }
    }

    /**
     * Must be called on an instance from the receiving constructor, since it walks the received
     * Security element and removes it at the end.
     */
    public void decryptAndVerify() throws WSSecurityException {

        // getChildNodes returns a live list, so children added or removed while objects are
        // processed change what the loop below visits.
        NodeList childs = constructionElement.getChildNodes();

        //
        // decrypt and validate security
        //

        // store context
        final CallContext callContext = Current.getCallContext();
        // Published so objects created during processing can reach this header through the call
        // context; the finally block below always removes it, even on failure.
        callContext.getContextData().put(WSSecurityImpl.WSSECURITY_CONTEXT_KEY, this);

        try {
            // Body is accepted only when exactly one element of that name exists anywhere under
            // the envelope. Any lookup error is swallowed, leaving bodyElement unchanged.
            NodeList elementsByTagNameNS = message.getDocumentElement().getElementsByTagNameNS(soapNamespaceUri, "Body");
            if (elementsByTagNameNS != null && elementsByTagNameNS.getLength() == 1) {
                bodyElement = (Element) elementsByTagNameNS.item(0);
            }
        } catch (Throwable ex) {
            // a missing Body is reported below
        }
        if (bodyElement == null) {
            log.error("Cannot find SOAP message Body");
            throw WSSecurityException.INVALID_SECURITY;
        }

        //
        // process external tokens
        //

        ExternalSecurityTokensConf externalSecurityTokens = WSSecurityHelper.getExternalSecurityTokensConf();
        // External tokens are registered and finalised before any header child, so header objects
        // can resolve them by id.
        if (externalSecurityTokens != null) {
            SecurityTokenConf[] securityTokenConfs = externalSecurityTokens.getSecurityTokens();
            for (int i = 0; i < securityTokenConfs.length; i++) {

                SecurityTokenObject tokenObject = new SecurityTokenObject(this, securityTokenConfs[i], true);
                securityObjects.put(tokenObject.getWsuId(), tokenObject);

                tokenObject.doFinal();
            }
        }

        //
        // process security tokens if any
        //

        messageConf =  (MessageConf) Configurator.newRuntimeConfigurable().narrow(MessageConf.class);

        // The loop, the validator call and the header removal share one try, so the context entry
        // is removed whatever fails.
        try {

            for (int i = 0; i < childs.getLength(); i++) {

                Node child = null;

                if ((child = childs.item(i)).getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }

                String localName = child.getLocalName();
                String namespaceURI = child.getNamespaceURI();
                // Tokens are registered before doFinal, so the token can already be found by its
                // own id while it finishes.
                if (localName != null && (localName.equals("BinarySecurityToken") || localName.equals("UsernameToken")) && WSSecurity.KNOWN_SECURITY_URI_LIST.contains(namespaceURI)) {

                    SecurityTokenObject tokenObject;
                    securityObjects.put(
                        (tokenObject = new SecurityTokenObject(this, (Element) child)).getWsuId(),
                        tokenObject
                    );

                    tokenObject.doFinal();

                } else if (localName != null && localName.equals("Signature") && WSSecurity.KNOWN_DS_URI_LIST.contains(namespaceURI)) {

                    // As with tokens, the signature is registered before doFinal runs.
                    SignatureSecurityObject signatureObject = new SignatureSecurityObject(this, (Element) child);
                    securityObjects.put(signatureObject.getWsuId(), signatureObject);

                    signatureObject.doFinal();

                } else if ("EncryptedKey".equals(localName) && WSSecurityImpl.encNamespace.equals(namespaceURI)) {

                    // Encrypted keys and reference lists are finalised but not added to
                    // securityObjects by this loop.
                    EncryptedKeyObject ekh = new EncryptedKeyObject(this, (Element) child);
                    ekh.doFinal();

                } else if ("EncryptedData".equals(localName) && WSSecurityImpl.encNamespace.equals(namespaceURI)) {

                    // EncryptedData in the security header is not processed

                } else if ("ReferenceList".equals(localName) && WSSecurityImpl.encNamespace.equals(namespaceURI)) {

                    ReferenceListObject rlo = new ReferenceListObject(this, (Element) child);
                    rlo.doFinal();

                } else if ("Timestamp".equals(localName) && WSSecurity.KNOWN_WSU_URI_LIST.contains(namespaceURI)) {

                    // A Timestamp in a known wsu namespace is validated on the spot; other,
                    // unrecognised children are skipped without error.
                    WSTimestampHeader timestampHeader = new WSTimestampHeaderImpl((Element) child);
                    timestampHeader.validate();

                }
            }

            // getValidatorInstance sits inside this try, so instantiation failures and validation
            // failures alike are logged and surfaced as FAILED_CHECK. WSSecurityException is
            // unchecked, since it is thrown here undeclared.
            try {
                runValidator(getValidatorInstance());
            } catch (WSSecurityException wex) {
                log.error("", wex);
                throw WSSecurityException.FAILED_CHECK;
            }

            // Reached only after every child and the validator succeeded; on any failure the
            // Security element stays in the Header.
            removeHeader();

        } finally {

            callContext.getContextData().remove(WSSecurityImpl.WSSECURITY_CONTEXT_KEY);
        }
    }

    /**
     * Prefers a configured validator instance; otherwise builds a new one from the configured
     * class on each call, and returns null when neither is configured.
     */
    private IncomingValidator getValidatorInstance() {
        IncomingValidator validator = WSSecurityHelper.getValidatorInstance();
        if (validator != null) {
            return validator;
        }

        Class validatorClass = WSSecurityHelper.getValidatorClassConf();
        if ( validatorClass == null ){
            return null;
        }

        try {
            validator = (IncomingValidator) validatorClass.newInstance();
        } catch (InstantiationException e) {
            log.error("", e);
            throw WSSecurityException.FAILED_CHECK;
        } catch (IllegalAccessException e) {
            log.error("", e);
            throw WSSecurityException.FAILED_CHECK;
        } catch (ClassCastException e) {
            log.error("", e);
            throw WSSecurityException.FAILED_CHECK;
        }
        return validator;
    }

    /**
     * With no validator, nothing is renumbered and messageConf keeps only what processing put into
     * it.
     */
    private void runValidator(IncomingValidator validator) {
        if ( validator == null ){
            return;
        }

        // Renumbering uses the count of all received configurations. E.g. five confs with orders 0
        // to 4 become 5, 4, 3, 2, 1, reversing the arrival order.
        int totalSize = signatureConfs.size() + encryptedKeyConfs.size() + dataConfs.size() + tokenConfs.size() + referenceListConfs.size();
        correctOrder(signatureConfs,totalSize);
        correctOrder(encryptedKeyConfs,totalSize);
        correctOrder(dataConfs,totalSize);
        correctOrder(tokenConfs,totalSize);
        correctOrder(referenceListConfs,totalSize);

        // Empty kinds are not set, so messageConf keeps whatever it held for them.
        if (signatureConfs.size() != 0 ) {
            messageConf.setSignatures((SignatureConf[])signatureConfs.toArray(new SignatureConf[0]));
        }

        if (encryptedKeyConfs.size() != 0 ) {
            messageConf.setEncryptedKeys((EncryptedKeyConf[])encryptedKeyConfs.toArray(new EncryptedKeyConf[0]));
        }

        if (dataConfs.size() != 0 ) {
            messageConf.setEncryptedData((EncryptedDataConf[])dataConfs.toArray(new EncryptedDataConf[0]));
        }

        if (tokenConfs.size() != 0 ) {
            messageConf.setSecurityTokens((SecurityTokenConf[])tokenConfs.toArray(new SecurityTokenConf[0]));
        }

        if (referenceListConfs.size() != 0 ) {
            messageConf.setReferenceLists((ReferenceListConf[])referenceListConfs.toArray(new ReferenceListConf[0]));
        }

        validator.validate(messageConf);
    }

    /**
     * Rewrites each order in place as totalSize minus the old order; running it twice would
     * restore the original numbers plus nothing, so it must run only once per message.
     */
    private void correctOrder(Vector confs, int totalSize ){
        for (int i=0; i< confs.size();i++){
            OrderedElementConf signatureConf = (OrderedElementConf)confs.elementAt(i);
            signatureConf.setOrder( new Integer(totalSize - signatureConf.getOrder().intValue()));
        }
    }

    public Object addSecurityToken(SecurityTokenConf securityTokenConf, boolean isExternal) throws WSSecurityException {
        return new SecurityTokenObject(this, securityTokenConf, isExternal);
    }

    public Object createSignature(SignatureConf signatureConfig) throws WSSecurityException {
        return new SignatureSecurityObject(this, signatureConfig);
    }

    public Object getSignature(String wsuId) {
        return signatures.get(wsuId);
    }

    public Object[] getSignatures() {
        return signatures.values().toArray();
    }

    public MessageConf getMessageConf() {
        return messageConf;
    }

    /**
     * The removal targets headerElement, so the Security element must still be its direct child.
     */
    private void removeHeader() {
        headerElement.removeChild(constructionElement);
    }

    public Element getSecurityElement() {
        return constructionElement;
    }

    public Object createEncryptedKey(EncryptedKeyConf conf) throws WSSecurityException {
        return new EncryptedKeyObject(this, conf);
    }

    public Object createEncryptedData(EncryptedDataConf conf) throws WSSecurityException {
        return new EncryptedDataObject(this, conf);
    }

    public Object createReferenceList(ReferenceListConf conf) throws WSSecurityException {
        return new ReferenceListObject(this, conf);
    }

    public Document getMessage() {
        return message;
    }

    public WSSecurityObject[] getSecurityObjects() throws WSSecurityException {
        return (WSSecurityObject[]) securityObjects.values().toArray(new WSSecurityObject[0]);
    }

    public void addSecurityObject(WSSecurityObject securityObject) throws WSSecurityException {
        // Replaces any object already registered under the same wsu id.
        securityObjects.put(securityObject.getWsuId(), securityObject);
    }

    public void removeSecurityObject(WSSecurityObject securityObject) throws WSSecurityException {
        // A null argument is ignored; removal is by wsu id, so it drops whatever object currently
        // holds that id.
        if (securityObject != null) {
            securityObjects.remove(securityObject.getWsuId());
        }
    }

    /**
     * Looks the id up across the whole message document, not only in the security header.
     */
    public Element resolveElementById(String id) throws WSSecurityException {
        return WSIdResolver.getElementById(message, id);
    }

    public WSSecurityObject resolveSecurityObjectById(String id) throws WSSecurityException {
        return (WSSecurityObject) securityObjects.get(id);
    }

    /**
     * Uses isAssignableFrom, so subclasses of the given class match too; result order follows the
     * map's iteration and is unspecified.
     */
    public WSSecurityObject[] resolveSecurityObjectByType(Class securityObjectBaseClass) throws WSSecurityException {
        Iterator it = securityObjects.values().iterator();
        LinkedList retVal = new LinkedList();
        while (it.hasNext()) {
            WSSecurityObject wsSecurityObject = (WSSecurityObject) it.next();
            if (securityObjectBaseClass.isAssignableFrom(wsSecurityObject.getClass())) {
                retVal.add(wsSecurityObject);
            }
        }
        return (WSSecurityObject[]) retVal.toArray(new WSSecurityObject[0]);
    }

    /**
     * Always inserts before the current first child, so repeated calls leave the latest element
     * first.
     */
    public void prependSecurityElement(Element securityElement) throws WSSecurityException {
        Node firstChild = constructionElement.getFirstChild();
        if (firstChild == null) {
            constructionElement.appendChild(securityElement);
        } else {
            constructionElement.insertBefore(securityElement, firstChild);
        }
    }

    public Document getMessageDocument() throws WSSecurityException {
        return this.message;
    }

    /**
     * Only the message body has a part id here; every other id returns null.
     */
    public String getWsuIdFor(int messagePartId) {
        switch (messagePartId) {
            case MP_BODY: // message body
                return processBodyId();
            default:
                return null;
        }
    }

    public PStore getPStore() throws WSSecurityException {
        return pStore;
    }

    /**
     * Duplicates are kept; removal drops only the first equal entry.
     */
    public void addSecurityToken(SecurityTokenSPI securityToken) throws WSSecurityException {
        securityTokens.add(securityToken);
    }

    public void removeSecurityToken(SecurityTokenSPI securityToken) throws WSSecurityException {
        securityTokens.remove(securityToken);
    }

    public SecurityTokenSPI[] getSecurityTokens() throws WSSecurityException {
        return (SecurityTokenSPI[]) securityTokens.toArray(new SecurityTokenSPI[0]);
    }

    public Object getImplementationSpecificObject(int objectId) throws WSSecurityException {
        // no implementation specific objects
        return null;
    }


    public SecurityTokenHandlerSPI[] getTokenHandlers() {
        return (SecurityTokenHandlerSPI[]) tokenHandlers.toArray(new SecurityTokenHandlerSPI[0]);
    }

    public WSKeyInfo getDefaultWSKeyInfo() {
        return null;
    }

    /**
     * Returns wsse namespace used in this header.
     *
     * @return namespace
     */
    public String getWsseNamespace() {
        return wsseNamespace;
    }

    /**
     * Returns wsu namespace used in this header
     *
     * @return namespace
     */
    public String getWsuNamespace() {
        return wsuNamespace;
    }

    /**
     * Returns prefix used for SOAP namespace
     *
     * @return prefix or null
     */
    public String getSoapPrefix() {
        return soapPrefix;
    }

    /**
     * Returns namespace uri of the SOAP
     *
     * @return uri of soap envelope or null
     */
    public String getSoapNamespaceUri() {
        return soapNamespaceUri;
    }

    /**
     * Returns message document element
     *
     * @return document element of the message
     */
    public Element getDocumentElement() {
        return documentElement;
    }

    /**
     * Requires bodyElement to have been found. An existing wsu:Id on the Body is reused, so
     * repeated calls return the same value.
     */
    private String processBodyId() {
        Attr wsuIdAttr = bodyElement.getAttributeNodeNS(getWsuNamespace(), "Id");
        if (wsuIdAttr == null) {
            // set attribute namespace declaration if not set
            if (bodyElement.getAttributeNodeNS("http://www.w3.org/2000/xmlns/", WSSecurityImpl.getWsuPrefix()) == null) {
                bodyElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + WSSecurityImpl.getWsuPrefix(), getWsuNamespace());
            }
            wsuIdAttr = message.createAttributeNS(getWsuNamespace(), WSSecurityImpl.getWsuPrefix() + ":" + "Id");
            // The new id is "Body-" followed by a generated value, written with the wsu prefix.
            wsuIdAttr.setValue("Body-" + WSSecurityImpl.genId());
            bodyElement.setAttributeNode(wsuIdAttr);
        }
        return wsuIdAttr.getValue();
    }

    /**
     * Returns default configuration.
     *
     * @return default configuration.
     */
    public WSSEGlobalConf getGlobalConfiguration() {
        return globalConfiguration;
    }

    /**
     * Null configurations are ignored and do not consume an order number; each accepted one takes
     * the next value of the shared counter.
     */
    public void addReceivedSecurityTokenConf( final SecurityTokenConf tokenConf ){
        if ( tokenConf == null ) return;

        tokenConf.setOrder( new Integer(order++));
        tokenConfs.add(tokenConf);
    }

    public void addReceivedSignatureConf( final SignatureConf signatureConf ){
        if ( signatureConf == null ) return;

        signatureConf.setOrder( new Integer(order++));
        signatureConfs.add(signatureConf);
    }

    public void addReceivedEncryptedDataConf( final EncryptedDataConf dataConf ){
        if ( dataConf == null ) return;

        dataConf.setOrder(new Integer(order++));
        dataConfs.add(dataConf);
    }

    public void addReceivedEncryptedKeyConf( final EncryptedKeyConf keyConf ){
        if ( keyConf == null ) return;

        keyConf.setOrder(new Integer(order++));
        encryptedKeyConfs.add(keyConf);
    }

    public void addReceivedReferenceListConf( final ReferenceListConf refListConf ){
        if (refListConf == null) return;

        refListConf.setOrder(new Integer(order++));
        referenceListConfs.add(refListConf);
    }

}
