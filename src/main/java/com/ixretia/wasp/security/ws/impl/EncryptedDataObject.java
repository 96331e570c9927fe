package com.ixretia.wasp.security.ws.impl;

import com.ixretia.wasp.security.secext.algorithms.encryption.params.EncryptionMethodParams;
import com.ixretia.wasp.security.secext.algorithms.encryption.params.OAEPParams;
import org.apache.xml.security.encryption.CipherData;
import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptionMethod;
import com.ixretia.wasp.security.secext.encryption.XMLCipher;
import org.apache.xml.security.encryption.XMLEncryptionException;
import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.utils.Base64;
import com.ixretia.wasp.security.ws.iface.WSSecurity;
import com.ixretia.wasp.security.ws.provider.WSProviderHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;

import org.ixretia.wasp.security.ws.SecurityContext;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.EncryptedDataConf;
import org.ixretia.wasp.security.ws.conf.KeyInfoConf;
import org.ixretia.wasp.security.ws.conf.OrderedElementConf;
import org.ixretia.wasp.security.ws.conf.PropertyConf;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * EncryptedDataObject is used for encryption or decryption of message
 * elements or their content. It serves also as EncryptedType.
 *
 * The target id (<code>setTargetId</code>) could be set for encryptedData object by code,
 * but is normally taken from the EncryptedDataConf.
 */
public class EncryptedDataObject extends EncryptedTypeObject
{
    private static com.garnetor.debug.Category cat =
        com.garnetor.debug.Category.getCategory(EncryptedDataObject.class.getName());
    /**
     * block cipher initialization vector. If null, IV will be generated during
     * encryption when the algorithm needs one.
     */
    protected byte[] encryptingIV;
    protected String targetId;
    protected boolean processContent;
    protected Element encryptedDataElement;
    protected WSKeyInfo wsKeyInfo;
    protected XMLCipher.Factory factory;
    protected boolean referenced;

    /**
     * The constructor for outbound process where the configuration is known.
     * @param ctx SecurityContext
     * @param conf EncryptedDataConf for current EncryptedType object.
     * @throws WSSecurityException
     */
    public EncryptedDataObject(SecurityContext ctx, OrderedElementConf conf) throws WSSecurityException {
        super(ctx, conf);
        try {
            EncryptedDataConf edconf = (EncryptedDataConf) conf;
            wsKeyInfo = new WSKeyInfoImpl(this,edconf.getKeyInfo());
            referenced = false;
            /*
             * Initialize the factory.
             */
            factory = XMLCipher.getFactory(getSecurityContext().getMessageDocument());
            /*
             * Create new EncryptedData element with value type (1) CipherData, and EncryptionMethod.
             */
            EncryptedData ed = factory.newEncryptedData(factory.newCipherData(CipherData.VALUE_TYPE));
            String emalg = edconf.getEncryptionMethodAlgorithm();
            // default encryption algorithm
            if (emalg == null) emalg = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
            EncryptionMethod em = factory.newEncryptionMethod(emalg);
            // EncryptionMethod element properties
            PropertyConf[] emprop = edconf.getEncryptionMethodProperties();
            // RSA-OAEP accepts only the OAEPParams and OAEPDigest properties, and the digest is
            // required. Any other property name fails.
            if (em.getAlgorithm().equals("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p")) {
                String digest = null;
                byte[] params = null;
                if (emprop != null) {
                    for (int i=0;i<emprop.length;i++) {
                        if ("OAEPParams".equals(emprop[i].getPropertyName()))
                            // base64 value
                            params = Base64.decode(emprop[i].getPropertyValue());
                        else if ("OAEPDigest".equals(emprop[i].getPropertyName()))
                            digest = emprop[i].getPropertyValue();
                        else {
                            cat.error("encryptedKey has encryption method properties "
                                  +"that selected algorithm does not supports");
                            throw WSSecurityException.UNSUPPORTED_ALGORITHM;
                        }
                    }
                }
                // check if digest specified
                if (digest == null) {
                    cat.error("RSA-OAEP algorithm's digest parameter is mandatory");
                    throw WSSecurityException.UNSUPPORTED_ALGORITHM;
                }
                // set the params
                if (params != null) {
                    // XMLCipher expects encoded params as parameter, so we get base64
                    // format of the params
                    em.setOAEPparams(Base64.encode(params).getBytes());
                }
                em.setDigestAlgorithm(digest);
            } else {
                // Algorithms other than RSA-OAEP accept no EncryptionMethod properties at all. An
                // empty array is tolerated.
                if (emprop != null && emprop.length != 0) {
                    cat.error("encryptedKey has encryption method properties "
                          +"that selected algorithm does not supports");
                    throw WSSecurityException.UNSUPPORTED_ALGORITHM;
                }
            }
            // set the method
            ed.setEncryptionMethod(em);
            //sets the Id
            ed.setId(edconf.getWsuId());
            // setting the type. How it is encrypted?
            boolean encryptContent = edconf.getEncryptElementContent() == null ? false: edconf.getEncryptElementContent().booleanValue();
            // The Type URI must agree with processContent, which is derived the same way below.
            // Decryption reads it back to choose between content and element handling.
            ed.setType("http://www.w3.org/2001/04/xmlenc#" + (encryptContent ? "Content" : "Element"));
            // this object is encrypted type holder
            setEncryptedTypeHolder(ed); // XMLCipher EncryptedData is wrapped to Holder object, so we stick with XMLCipher API.
            // check IV
            encryptingIV = edconf.getIV();
            // type of encryption
            processContent = edconf.getEncryptElementContent() == null ? false: edconf.getEncryptElementContent().booleanValue();
            // Exactly one target source is allowed: either encryptBody or an explicit target id.
            // Setting both or neither fails.
            boolean encryptBody = edconf.getEncryptBody() == null ? false: edconf.getEncryptBody().booleanValue();
            if (encryptBody) {
                // check the targetId first! it should not be specified
                if (edconf.getEncryptionTargetId() != null) {
                    cat.error("both encryptBody and TargetId set for encryptedData; id=" + conf.getWsuId());
                    throw WSSecurityException.INVALID_SECURITY;
                }
                // BODY element content is always processed ! It means that name of the element is kept
                if (!processContent) {
                    cat.error("Only message Body element's content can be encrypted");
                    throw WSSecurityException.INVALID_SECURITY;
                }
                // get body element wsu Id
                String bodyId = getSecurityContext().getWsuIdFor(InternalWSSecurityContext.MP_BODY);
                setTargetId(bodyId);
            } else {
                if (edconf.getEncryptionTargetId() == null) {
                    cat.error("neither body or targetId was set for encryptedData; id=" + conf.getWsuId());
                    throw WSSecurityException.INVALID_SECURITY;
                }
                setTargetId(edconf.getEncryptionTargetId());
            }
        } catch (XMLEncryptionException xee) {
            cat.error("", xee);
            throw WSSecurityException.INVALID_SECURITY;
        } catch (Base64DecodingException e) {
            cat.error("",e);
            throw WSSecurityException.INVALID_SECURITY;
        }
        // The object is registered with the context only after construction succeeds. A failing
        // constructor leaves nothing registered.
        getSecurityContext().addSecurityObject(this);
    }

    /**
     * Finalizes the encryption or decryption, depending on the mode.
     */
    public void doFinal() throws WSSecurityException {
        // mode 0 is encryption
        if (getMode() == PM_GENERATE) doFinalEncryption();
        else doFinalDecryption();
    }

    /**
     * constructor for inbound process. XMLCipher EncryptedData object is used for holding EncryptedData data.
     * @throws WSSecurityException
     */
    public EncryptedDataObject(SecurityContext ctx, Element element) throws WSSecurityException {
        super(ctx, element);
        try {
            encryptedDataElement = element;
            // get factory
            factory = XMLCipher.getFactory(getSecurityContext().getMessageDocument());
            // create data object
            EncryptedData encryptedData = factory.newEncryptedData(encryptedDataElement);
            // A null result from the factory is treated as a malformed EncryptedData element.
            if (encryptedData == null) {
                cat.error("encryptedData load failed");
                throw WSSecurityException.INVALID_SECURITY;
            }
            setEncryptedTypeHolder(encryptedData);
            // type 2 is content encryption
            processContent = getType() == TYPE_ENCRYPTEDDATACONTENT;
            // create the keyinfo object and obtain key/keys from the data
            wsKeyInfo = new WSKeyInfoImpl(this,encryptedData.getKeyInfo());
        } catch (XMLEncryptionException xee) {
            cat.error("",xee);
            throw WSSecurityException.INVALID_SECURITY;
        }
        getSecurityContext().addSecurityObject(this);
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetId() {
        return targetId;
    }


    /**
     * Encryption finalizing
     * @throws WSSecurityException
     */
    protected void doFinalEncryption() throws WSSecurityException {
    		// check if this objects is referenced.
    		if (! referenced) {
    			cat.error("EncryptedData is not referenced from neither EncryptedKey nor ReferenceList, wsu:Id="+getWsuId());
    			throw WSSecurityException.INVALID_SECURITY;
    		}
        // finalize the keyInfo
        wsKeyInfo.doFinal();
        // set wrapped Keyinfo to XMLCipher EncryptedData object
        getEncryptedTypeHolder().setKeyInfo(wsKeyInfo.getWrappedKeyInfo());
        // get target id
        String trgId = getTargetId();
        Key encryptionKey = null;
        // check that encryptedData wraps EncryptedKey as a KeyInfo object
        if (getEncryptingKey() != null) encryptionKey = getEncryptingKey().getTransportedKey(this);
        if (encryptionKey == null) encryptionKey = wsKeyInfo.getEncryptingKey();
        if (encryptionKey == null) {
            cat.error("cannot get key for encryption of EncryptedData; id="+getWsuId());
            throw WSSecurityException.INVALID_SECURITY;
        }
        com.ixretia.wasp.security.secext.algorithms.encryption.EncryptionMethod em = getEncryptionMethod();
        if (! em.getUsableInEncryptedData()) {
            cat.error("EncryptedData algorithm is not usable; id="+getWsuId());
            throw WSSecurityException.INVALID_SECURITY;
        }
        // get the iv
        if (encryptingIV == null && em.getIvLength() > 0) encryptingIV = WSSecurityHelper.getRandomBytes(em.getIvLength()); // generate IV
        byte[] contentData = null;
        Element processedElement = WSIdResolver.getElementById(getSecurityContext().getMessageDocument(),trgId);
        if (processedElement == null) {
            cat.error("cannot resolve element id="+trgId);
            throw WSSecurityException.INVALID_SECURITY;
        }
        try {
            // The serialized form is either the element's content or the whole element, matching
            // processContent and the Type URI set in the constructor.
            contentData = XMLCipher.serialize(processedElement, processContent).getBytes(WSSecurity.UTF_8);
        } catch (XMLEncryptionException xece) {
            cat.error("",xece);
            throw WSSecurityException.INVALID_SECURITY;
        } catch (UnsupportedEncodingException uee) {
            cat.error("",uee);
            throw WSSecurityException.INVALID_SECURITY;
        }
        /**
         *  encrypt ContentData and get encoded base64String
         */
        String encryptedData = null;
        try {
            if (encryptingIV == null) encryptedData = em.encryptB64(contentData,encryptionKey);
            else encryptedData = em.encryptB64(contentData,encryptionKey,encryptingIV);
        } catch (XMLSecurityException e) {
            cat.error("",e);
            throw WSSecurityException.INVALID_SECURITY;
        }

        // set it to xmlCipherDom
        try {
            getEncryptedTypeHolder().getCipherData().setCipherValue(factory.newCipherValue(encryptedData));
        } catch (XMLEncryptionException e) {
            cat.error("",e);
            throw WSSecurityException.INVALID_SECURITY;
        }
        // replace the processedElement.
        Element encDataElement = factory.toElement((EncryptedData)getEncryptedTypeHolder());
        // In content mode the target element and its name stay in place and only its children are
        // replaced. This is how the Body element survives encryption. In element mode the whole
        // element is swapped out.
        if (processContent) {
            // Each pass re-reads the first child, because removing a child shifts the live child
            // list. Indexing a fixed list would skip nodes.
            Node child = processedElement.getFirstChild();
            while (child != null) {
                processedElement.removeChild(child);
                child = processedElement.getFirstChild();
            }
            processedElement.appendChild(encDataElement);
        } else {
            Node parent = processedElement.getParentNode();
            parent.replaceChild(encDataElement,processedElement);
        }
    }

    /**
     * Decrypts the data and replaces the EncryptedData element with the result.
     * @throws WSSecurityException
     */
    protected void doFinalDecryption() throws WSSecurityException {
        try {
            // finalize the keyinfo
            wsKeyInfo.doFinal();
            Key encryptionKey;
            // check whether an EncryptedKey transports the key
            if (getEncryptingKey() != null) encryptionKey = getEncryptingKey().getTransportedKey(this);
            else encryptionKey = wsKeyInfo.getDecryptingKey();
            if (encryptionKey == null) {
                cat.error("cannot get key for decryption of EncryptedData; id="+getWsuId());
                throw WSSecurityException.INVALID_SECURITY;
            }
            com.ixretia.wasp.security.secext.algorithms.encryption.EncryptionMethod em = getEncryptionMethod();
            if (! em.getUsableInEncryptedData()) {
                cat.error("EncryptedData algorithm is not usable; id="+getWsuId());
                // An unusable algorithm on decryption is reported as unsupported, whereas
                // encryption reports it as invalid security.
                throw WSSecurityException.UNSUPPORTED_ALGORITHM;
            }
            String encryptedData = getEncryptedTypeHolder().getCipherData().getCipherValue().getValue();
            // The cipher value holds base64 text, which decryptB64 decodes and decrypts.
            byte[] decryptedData = em.decryptB64(encryptedData,encryptionKey);
            Element parent = (Element)encryptedDataElement.getParentNode();
            // parse decrypted data in the namespace context of the parent
            Element xmlReplacement = getReplacement(new String(decryptedData,WSSecurity.UTF_8),parent);
            // document the decrypted nodes are imported into
            Document currentDoc = encryptedDataElement.getOwnerDocument();
            Element targetNode=null;
            if (processContent) {
                NodeList nl = xmlReplacement.getChildNodes();
                Node newnode;
                // importNode copies from the parsed wrapper, so nl keeps its length. Inserting
                // each copy before the EncryptedData element keeps the original order of the
                // children.
                for (int i=0;i<nl.getLength();i++) {
                    newnode = currentDoc.importNode(nl.item(i),true);
                    // insert this child to the parent
                    parent.insertBefore(newnode,encryptedDataElement);
                }
                // remove the encryptedData element
                parent.removeChild(encryptedDataElement);
                // In content mode the decrypted target is the element that held the EncryptedData.
                // That is the node whose Id and name feed the received conf.
                targetNode=parent;
            } else {
                // The wrapper must hold exactly one child node. Surrounding whitespace text also
                // counts, so decrypted data with whitespace around the element is rejected.
                if (xmlReplacement.getChildNodes().getLength() != 1) {
                    cat.error("EncryptedData encrypts element but there is not just one Element after decryption");
                    throw WSSecurityException.INVALID_SECURITY;
                }
                targetNode = (Element)currentDoc.importNode(xmlReplacement.getFirstChild(),true);
                parent.replaceChild(targetNode,encryptedDataElement);
            }
            // add conf
            getSecurityContext().addReceivedEncryptedDataConf(getReceivedConf(targetNode));
        } catch (UnsupportedEncodingException e) {
            cat.error("",e);
            throw WSSecurityException.INVALID_SECURITY;
        } catch (XMLSecurityException e) {
        	cat.error("",e);
        	throw WSSecurityException.INVALID_SECURITY;
        }
    }

    /**
     * Parses the decrypted string inside a dummy element that declares all namespaces
     * defined along the path from the document root to the insertion point.
     */
    private Element getReplacement(final String decryptedDOMString,final Element insertionPoint) {
        final HashMap namespaces = new HashMap();
        getDefinedNS(insertionPoint, namespaces);
        StringBuffer sb = new StringBuffer("<dummy");
        String key;
        String val;
        // Keys are attribute node names such as "xmlns" or "xmlns:a", so each one is written back
        // as a declaration on the wrapper element.
        for (final Iterator it = namespaces.keySet().iterator(); it.hasNext();) {
        	key = (String) it.next();
        	val = (String) namespaces.get(key);
            sb.append(' ').append(key).append("=\"").append(val).append('"');
        }
        sb.append('>').append(decryptedDOMString).append("</dummy>");
        Document xmlReplacementDom = null;
		try {
			DocumentBuilder db = WSProviderHelper.getDocumentBuilder();
			xmlReplacementDom = db.parse(new ByteArrayInputStream(sb.toString().getBytes(WSSecurity.UTF_8)));
		} catch (SAXException e) {
			cat.error("",e);
			throw WSSecurityException.INVALID_SECURITY;
		} catch (IOException e) {
			cat.error("",e);
			throw WSSecurityException.INVALID_SECURITY;
		}
        return xmlReplacementDom.getDocumentElement();
    }

    private void getDefinedNS(final Node node, final HashMap namespaces) {
        // Recursing to the parent before reading this node's attributes visits the root first, so
        // a prefix redeclared nearer the insertion point overwrites the outer one in the map. For
        // example, an outer xmlns:a="u1" and an inner xmlns:a="u2" leave "u2".
        if (node.getParentNode() != null) getDefinedNS(node.getParentNode(), namespaces);
        NamedNodeMap attrs = node.getAttributes();
        Attr attr;
        for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
        	attr = (Attr) attrs.item(i);
            if (attr != null &&	attr.getNamespaceURI() != null &&
                    attr.getNamespaceURI().equals("http://www.w3.org/2000/xmlns/")) {
                final String name = attr.getNodeName();
                final String val = attr.getNodeValue();
                namespaces.put(name, val);
            }
        }
    }

    /**
     * generation of received conf
     */
    protected EncryptedDataConf getReceivedConf(Element targetNode) {
        // BASIC INFO
        EncryptedDataConf conf = getSecurityContext().getMessageConf().newEncryptedData();
        conf.setWsuId(getWsuId());
        // When the base object has no wsu Id, the id is read directly from the EncryptedData
        // element.
        if (conf.getWsuId() == null) {
            // load id from encrypteddata element
            conf.setWsuId(WSSecurityHelper.getWsuIdFromElement(encryptedDataElement));
        }
    	// A wsu-qualified Id is preferred, with an unqualified Id attribute as the fallback. The
    	// result may be null.
    	String id = WSSecurityHelper.getAttributeNS(WSSecurity.KNOWN_WSU_URI,"Id",targetNode);
    	if (id == null) id = WSSecurityHelper.getAttributeNS((String) null,"Id",targetNode);
    	setTargetId(id);
    	conf.setEncryptionTargetId(id);
    	conf.setEncryptBody(Boolean.FALSE);
    	// encryptBody is reported only for a SOAP Body whose parent is a SOAP Envelope sitting
    	// directly under the document. A Body found elsewhere is reported through its target id
    	// only.
    	if ("Body".equals(targetNode.getLocalName()) &&
    			getSecurityContext().getSoapNamespaceUri().equals(targetNode.getNamespaceURI()) ) {
    		Node bodyParent = targetNode.getParentNode();
    		Node bodyRoot = bodyParent.getParentNode();
        	if (("Envelope".equals(bodyParent.getLocalName()) && getSecurityContext().getSoapNamespaceUri().equals(bodyParent.getNamespaceURI()) &&
    			 bodyRoot.getNodeType() == Node.DOCUMENT_NODE)) conf.setEncryptBody(Boolean.TRUE);
        }
        // type is with this conf derived!
        conf.setEncryptElementContent(new Boolean(processContent));
        // Algorithm specific method properties
        com.ixretia.wasp.security.secext.algorithms.encryption.EncryptionMethod em = getEncryptionMethod();
        conf.setEncryptionMethodAlgorithm(em.getAlgorithmURI());
        EncryptionMethodParams emParams = em.getParams();
        if (emParams instanceof OAEPParams) {
            String digestMethod = ((OAEPParams)emParams).getDigestMethodURI();
            byte[] paramBytes = ((OAEPParams)emParams).getOAEPParamBytes();
            PropertyConf pDigest = null;
            if (digestMethod != null) {
                pDigest = conf.newEncryptionMethodProperty();
                pDigest.setPropertyName("OAEPDigest");
                pDigest.setPropertyValue(digestMethod);
            }
            PropertyConf pPbytes = null;
            // Empty OAEP parameter bytes are omitted rather than written as an empty base64
            // property.
            if (paramBytes != null && paramBytes.length > 0) {
                pPbytes = conf.newEncryptionMethodProperty();
                pPbytes.setPropertyName("OAEPParams");
                pPbytes.setPropertyValue(Base64.encode(paramBytes));
            }
            // The properties array holds only the entries that were actually produced. If there
            // are none, the properties are left unset.
            if (pDigest != null && pPbytes != null) {
                conf.setEncryptionMethodProperties(new PropertyConf[] {pDigest, pPbytes});
            } else if (pDigest != null) {
                conf.setEncryptionMethodProperties(new PropertyConf[] {pDigest});
            } else if (pPbytes != null) {
                conf.setEncryptionMethodProperties(new PropertyConf[] {pPbytes});
            }
        }
        KeyInfoConf kiconf = conf.newKeyInfo();
        // sets the KeyInfo conf only if WSKeyInfo filled it
        if (wsKeyInfo.setupKeyInfoConf(kiconf)) conf.setKeyInfo(kiconf);
        return conf;
    }

    /**
     * Called when EncryptedKey or ReferenceList element object references this EncryptedData.
     */
    public void setReferenced() {
    		referenced=true;
    }
}
