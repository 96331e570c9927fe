/*
 * Represents a WS-Security EncryptedKey in both directions. One constructor parses a received
 * EncryptedKey element and builds or links the EncryptedData and EncryptedKey objects it
 * references. The other assembles a new EncryptedKey from configuration around objects already
 * registered in the SecurityContext. Both constructors register the object in the context, and
 * doFinal later either wraps the transported symmetric key and prepends the element to the
 * security header, or finalizes the referenced EncryptedData objects and records a configuration
 * of what was received. Targets obtain their symmetric key through getTransportedKey, which checks
 * the caller is a listed reference and caches one key per algorithm URI.
 */
package com.ixretia.wasp.security.ws.impl;

import com.garnetor.debug.Category;
import com.ixretia.wasp.security.secext.algorithms.encryption.params.EncryptionMethodParams;
import com.ixretia.wasp.security.secext.algorithms.encryption.params.OAEPParams;
import org.apache.xml.security.encryption.CipherData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.EncryptionMethod;
import org.apache.xml.security.encryption.Reference;
import org.apache.xml.security.encryption.ReferenceList;
import com.ixretia.wasp.security.secext.encryption.XMLCipher;
import org.apache.xml.security.encryption.XMLEncryptionException;
import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.utils.Base64;

import java.security.Key;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.crypto.spec.SecretKeySpec;

import org.ixretia.wasp.security.ws.SecurityContext;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.EncryptedKeyConf;
import org.ixretia.wasp.security.ws.conf.EncryptionReferenceConf;
import org.ixretia.wasp.security.ws.conf.KeyInfoConf;
import org.ixretia.wasp.security.ws.conf.OrderedElementConf;
import org.ixretia.wasp.security.ws.conf.PropertyConf;
import org.w3c.dom.Element;

public class EncryptedKeyObject extends EncryptedTypeObject {
    /**
     * Logger set by the static initializer, so it exists before any constructor runs.
     */
    private static Category cat;
    protected EncryptedKeyConf encryptedKeyConf;
    /**
     * Cache of transported keys by the requesting object's algorithm URI; targets using the same
     * algorithm get the same Key instance, while each distinct algorithm gets its own key built or
     * unwrapped once.
     */
    protected HashMap decryptedKeyMap;
    /**
     * Raw symmetric key bytes carried by this EncryptedKey when generating; taken from
     * configuration or filled with random bytes by generateTransportedKey, and read by
     * doFinalEncryption and getTransportedKey.
     */
    protected byte[] transportedKeyBytes;
    /**
     * IV for wrapping; from configuration, or created in doFinalEncryption when absent and the
     * wrapping method needs one.
     */
    protected byte[] encryptingIV;
    /**
     * KeyInfo wrapper consulted by getKey for the wrapping or unwrapping key and finalized first
     * in both doFinal paths.
     */
    protected WSKeyInfo wsKeyInfo;
    protected XMLCipher.Factory factory;
    /**
     * Source element, set only by the receiving constructor; getReceivedConf reads its wsu id when
     * the holder has none.
     */
    protected Element encryptedKeyElement;
    /**
     * Values accepted by getKey; any other value is rejected with INVALID_SECURITY.
     */
    public static final int KEYUSAGE_ENCRYPTION = 1;
    public static final int KEYUSAGE_DECRYPTION = 2;
    /**
     * Class object cached by the static initializer to name the logger.
     */
    static Class encryptedKeyObjectClass;

    /**
     * Receiving constructor: parses an EncryptedKey element and makes sure every referenced
     * EncryptedData or EncryptedKey exists as a security object, creating missing ones with this
     * key as their encrypting key.
     */
    public EncryptedKeyObject(SecurityContext securityContext, Element element) throws WSSecurityException {
        super(securityContext, element);
        this.decryptedKeyMap = new HashMap();
        // The element is marked while its object is built, so a key whose references lead back to
        // itself is refused instead of built again.
        if (element.getUserData("EncryptedKeyObject") != null) {
            cat.error("EncryptedKey references lead back to itself");
            throw WSSecurityException.INVALID_SECURITY;
        }
        element.setUserData("EncryptedKeyObject", this, null);
        try {
            this.factory = XMLCipher.getFactory(getSecurityContext().getMessageDocument());
            this.encryptedKeyElement = element;
            EncryptedKey newEncryptedKey = this.factory.newEncryptedKey(element);
            // A null result means the factory could not load the element, which is reported like
            // other load failures.
            if (newEncryptedKey == null) {
                cat.error("encryptedKey load failed");
                throw WSSecurityException.INVALID_SECURITY;
            }
            setEncryptedTypeHolder(newEncryptedKey);
            // KeyInfo wrapper built from the parsed KeyInfo, later used by getKey and finalized in
            // doFinal.
            this.wsKeyInfo = new WSKeyInfoImpl(this, newEncryptedKey.getKeyInfo());
            ReferenceList referenceList = ((EncryptedKey) getEncryptedTypeHolder()).getReferenceList();
            // An EncryptedKey must name at least one target; without one its key would have no
            // user.
            if (referenceList == null || referenceList.isEmpty()) {
                cat.error(new StringBuffer().append("EncryptedKey has no references; id=").append(getWsuId()).toString());
                throw WSSecurityException.INVALID_SECURITY;
            }
            Iterator references = referenceList.getReferences();
            while (references.hasNext()) {
                String uri = ((Reference) references.next()).getURI();
                // Only same-document references of the form #id are followed; the part after the
                // hash is the id looked up below.
                if (!uri.startsWith("#")) {
                    cat.error(new StringBuffer().append("Reference to encrypted type must by local, but it is \"").append(uri).append("\"").toString());
                    throw WSSecurityException.INVALID_SECURITY;
                }
                String referencedId = uri.substring(1);
                // Targets already registered, for example built earlier from another reference,
                // are reused and left unchanged; only targets built here get this key linked as
                // their encrypting key.
                EncryptedTypeObject encryptedTypeObject = (EncryptedTypeObject) getSecurityContext().resolveSecurityObjectById(referencedId);
                if (encryptedTypeObject == null) {
                    Element referencedElement = getSecurityContext().resolveElementById(referencedId);
                    if (referencedElement == null) {
                        cat.error(new StringBuffer().append("Cannot resolve encryptedData id=").append(referencedId).toString());
                        throw WSSecurityException.INVALID_SECURITY;
                    } else if ("EncryptedKey".equals(referencedElement.getLocalName())) {
                        // Building a nested EncryptedKey recurses into this constructor; because
                        // this object is registered only after the loop, a chain back to this
                        // element finds nothing registered, rebuilds it and hits the marker check.
                        encryptedTypeObject = new EncryptedKeyObject(getSecurityContext(), referencedElement);
                    } else if ("EncryptedData".equals(referencedElement.getLocalName())) {
                        encryptedTypeObject = new EncryptedDataObject(getSecurityContext(), referencedElement);
                    } else {
                        cat.error(new StringBuffer().append("unknown encrypted tag \"").append(referencedElement.getLocalName()).append("\" referenced from encryptedKey; id=").append(getWsuId()).toString());
                        throw WSSecurityException.INVALID_SECURITY;
                    }
                    // Linking before registering lets the new target later ask this key for its
                    // transported key through getTransportedKey.
                    encryptedTypeObject.setEncryptingKey(this);
                    getSecurityContext().addSecurityObject(encryptedTypeObject);
                }
            }
        } catch (XMLEncryptionException e) {
            // Parsing errors are logged and surface as INVALID_SECURITY, like every other failure
            // in this constructor.
            cat.error("", e);
            throw WSSecurityException.INVALID_SECURITY;
        } finally {
            // The marker is cleared whether construction succeeds or throws, so a later, separate
            // build of the same element is not refused.
            element.setUserData("EncryptedKeyObject", null, null);
        }
        // Registered only after all references resolved, so a failed construction leaves no
        // half-built key in the context.
        getSecurityContext().addSecurityObject(this);
    }

    /**
     * Generating constructor: builds a new EncryptedKey from EncryptedKeyConf; the objects it
     * references must already be registered in the context, since they are looked up rather than
     * created.
     */
    public EncryptedKeyObject(SecurityContext securityContext, OrderedElementConf orderedElementConf) throws WSSecurityException {
        super(securityContext, orderedElementConf);
        this.decryptedKeyMap = new HashMap();
        this.encryptedKeyConf = (EncryptedKeyConf) orderedElementConf;
        if (this.encryptedKeyConf == null) {
            cat.error("encryptedKey configuration is null");
            throw WSSecurityException.INVALID_SECURITY;
        }
        try {
            this.factory = XMLCipher.getFactory(getSecurityContext().getMessageDocument());
            // Cipher data of value type; its cipher value is filled in only by doFinalEncryption.
            EncryptedKey newEncryptedKey = this.factory.newEncryptedKey(this.factory.newCipherData(CipherData.VALUE_TYPE));
            String encryptionMethodAlgorithm = this.encryptedKeyConf.getEncryptionMethodAlgorithm();
            // With no configured algorithm the key is wrapped with RSA PKCS#1 v1.5.
            if (encryptionMethodAlgorithm == null) {
                encryptionMethodAlgorithm = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
            }
            EncryptionMethod newEncryptionMethod = this.factory.newEncryptionMethod(encryptionMethodAlgorithm);
            PropertyConf[] encryptionMethodProperties = this.encryptedKeyConf.getEncryptionMethodProperties();
            // Only RSA-OAEP accepts method properties, OAEPParams as Base64 text and OAEPDigest as
            // a digest URI; any other property name, or any property at all for another algorithm,
            // is refused.
            if (newEncryptionMethod.getAlgorithm().equals("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p")) {
                String digest = null;
                byte[] params = null;
                if (encryptionMethodProperties != null) {
                    int i = 0;
                    while (true) {
                        if (i >= encryptionMethodProperties.length) {
                            break;
                        } else if ("OAEPParams".equals(encryptionMethodProperties[i].getPropertyName())) {
                            // Decoding checks that the configured text is valid Base64, a
                            // Base64DecodingException ending as INVALID_SECURITY; if a property
                            // name repeats, the last value wins.
                            params = Base64.decode(encryptionMethodProperties[i].getPropertyValue());
                        } else if ("OAEPDigest".equals(encryptionMethodProperties[i].getPropertyName())) {
                            digest = encryptionMethodProperties[i].getPropertyValue();
                        } else {
                            cat.error("encryptedKey has encryption method properties that selected algorithm does not supports");
                            throw WSSecurityException.INVALID_SECURITY;
                        }
                        i++;
                    }
                }
                // The digest is required even though the OAEP parameters are optional.
                if (digest == null) {
                    cat.error("RSA-OAEP algorithm's digest parameter is mandatory");
                    throw WSSecurityException.INVALID_SECURITY;
                }
                if (params != null) {
                    // Decoded bytes are Base64-encoded again before being stored as the OAEP
                    // parameters.
                    newEncryptionMethod.setOAEPparams(Base64.encode(params).getBytes());
                }
                newEncryptionMethod.setDigestAlgorithm(digest);
            } else if (encryptionMethodProperties != null && encryptionMethodProperties.length != 0) {
                cat.error("encryptedKey has encryption method properties that selected algorithm does not supports");
                throw WSSecurityException.INVALID_SECURITY;
            }
            newEncryptedKey.setEncryptionMethod(newEncryptionMethod);
            newEncryptedKey.setId(this.encryptedKeyConf.getWsuId());
            this.wsKeyInfo = new WSKeyInfoImpl(this, this.encryptedKeyConf.getKeyInfo());
            setEncryptedTypeHolder(newEncryptedKey);
            EncryptionReferenceConf[] references = this.encryptedKeyConf.getReferences();
            if (references == null || references.length == 0) {
                cat.error(new StringBuffer().append("EncryptedKey has no references; id=").append(this.encryptedKeyConf.getWsuId()).toString());
                throw WSSecurityException.INVALID_SECURITY;
            }
            // A fresh list is set on the new EncryptedKey, which is already the holder, so
            // addReference can append to it through getEncryptedTypeHolder.
            ReferenceList newReferenceList = this.factory.newReferenceList();
            newEncryptedKey.setReferenceList(newReferenceList);
            for (int i = 0; i < references.length; i++) {
                String refUri = references[i].getRefUri();
                if (refUri == null) {
                    cat.error("EncryptedKey reference's URI is null");
                    throw WSSecurityException.INVALID_SECURITY;
                } else if (!refUri.startsWith("#")) {
                    cat.error("EncryptedKey can have local reference only");
                    throw WSSecurityException.INVALID_SECURITY;
                } else {
                    // The target is found by id among registered security objects, so it must have
                    // been created earlier under that wsu id; a missing or non-encrypted object
                    // stops construction.
                    Object referencedObject = getSecurityContext().resolveSecurityObjectById(refUri.substring(1));
                    if (referencedObject == null) {
                        cat.error(new StringBuffer().append("Cannot find referenced object from EncryptedKey; URI=").append(refUri).toString());
                        throw WSSecurityException.INVALID_SECURITY;
                    } else if (!(referencedObject instanceof EncryptedTypeObject)) {
                        cat.error(new StringBuffer().append("Referenced object from EncryptedKey is not neither EncryptedData nor EncryptedKey; URI=").append(refUri).toString());
                        throw WSSecurityException.INVALID_SECURITY;
                    } else {
                        if (referencedObject instanceof EncryptedDataObject) {
                            ((EncryptedDataObject) referencedObject).setReferenced();
                        }
                        // addReference writes the reference back as #wsuId, the same form
                        // getReferences resolves.
                        addReference((EncryptedTypeObject) referencedObject);
                    }
                }
            }
            // Configured IV and stored key are optional; with no stored key,
            // generateTransportedKey creates random bytes, and it needs the references added above
            // to learn the key size.
            this.encryptingIV = this.encryptedKeyConf.getIV();
            this.transportedKeyBytes = this.encryptedKeyConf.getEncodedStoredKey();
            generateTransportedKey();
        } catch (XMLEncryptionException e) {
            cat.error("", e);
            throw WSSecurityException.INVALID_SECURITY;
        } catch (Base64DecodingException e) {
            cat.error("", e);
            throw WSSecurityException.INVALID_SECURITY;
        }
        // Registration comes last so a configuration error leaves nothing in the context.
        getSecurityContext().addSecurityObject(this);
    }

    public void doFinal() throws WSSecurityException {
        // Generating mode wraps and emits the key; any other mode runs the receiving path.
        if (getMode() == PM_GENERATE) {
            doFinalEncryption();
        } else {
            doFinalDecryption();
        }
    }

    /**
     * Finds the key that wraps or unwraps this EncryptedKey. When this key is itself encrypted by
     * an outer EncryptedKey, both usages return the outer key's transported key for this object,
     * and a KeyInfo must not be present as well. Otherwise encryption takes the KeyInfo's
     * encrypting key and decryption its decrypting key, and a missing key is an error.
     */
    public Key getKey(int keyUsage) throws WSSecurityException {
        if (keyUsage == KEYUSAGE_DECRYPTION || keyUsage == KEYUSAGE_ENCRYPTION) {
            if (getEncryptingKey() != null) {
                if (this.wsKeyInfo.getWrappedKeyInfo() != null) {
                    cat.error("EncryptedKey is encrypted by another EncryptedKey, but it has KeyInfo also");
                    throw WSSecurityException.INVALID_SECURITY;
                }
                // Recurses up the chain: in receive mode the outer key's getTransportedKey calls
                // getKey on the outer key to unwrap.
                return getEncryptingKey().getTransportedKey(this);
            } else if (keyUsage == KEYUSAGE_ENCRYPTION) {
                Key encryptingKey = this.wsKeyInfo.getEncryptingKey();
                if (encryptingKey != null) {
                    return encryptingKey;
                }
                cat.error(new StringBuffer().append("There is not suitable key for encryption in encryptedKey; id=").append(getWsuId()).toString());
                throw WSSecurityException.INVALID_SECURITY;
            } else {
                Key decryptingKey = this.wsKeyInfo.getDecryptingKey();
                if (decryptingKey != null) {
                    return decryptingKey;
                }
                cat.error(new StringBuffer().append("There is not suitable key for decryption in encryptedKey; id=").append(getWsuId()).toString());
                throw WSSecurityException.INVALID_SECURITY;
            }
        } else {
            cat.error("wrong key usage");
            throw WSSecurityException.INVALID_SECURITY;
        }
    }

    /**
     * Returns the symmetric key this EncryptedKey carries for one of its targets. The requestor
     * must be one of the objects from getReferences, compared by identity, so an object that is
     * not listed cannot obtain the key.
     */
    public Key getTransportedKey(EncryptedTypeObject encryptedTypeObject) throws WSSecurityException {
        if (encryptedTypeObject == null) {
            cat.error("transported key requestor is null");
            throw WSSecurityException.INVALID_SECURITY;
        }
        EncryptedTypeObject[] references = getReferences();
        // An empty result also covers reference ids that no longer resolve to registered objects.
        if (references.length == 0) {
            cat.error(new StringBuffer().append("encryptedKey has no any referencem; id=").append(getWsuId()).toString());
            throw WSSecurityException.INVALID_SECURITY;
        }
        boolean requestorOK = false;
        int i = 0;
        while (true) {
            if (i >= references.length) {
                break;
            } else if (encryptedTypeObject == references[i]) {
                requestorOK = true;
                break;
            } else {
                i++;
            }
        }
        if (!requestorOK) {
            cat.error("invalid transported key requestor");
            throw WSSecurityException.INVALID_SECURITY;
        }
        com.ixretia.wasp.security.secext.algorithms.encryption.EncryptionMethod encryptionMethod = encryptedTypeObject.getEncryptionMethod();
        // Cache lookup by the requestor's algorithm URI: two targets with the same URI share one
        // Key, while a second URI unwraps or builds a key again from the same material.
        Key key = (Key) this.decryptedKeyMap.get(encryptionMethod.getAlgorithmURI());
        if (key != null) {
            return key;
        }
        // When receiving, the key comes from unwrapping the cipher value with the key from getKey;
        // this object's own method does the unwrapping and the requestor's algorithm URI names the
        // kind of key produced.
        if (getMode() == PM_RECEIVE) {
            CipherData cipherData = getEncryptedTypeHolder().getCipherData();
            // Only inline cipher values can be unwrapped.
            if (cipherData.getDataType() == CipherData.REFERENCE_TYPE) {
                cat.error("Cipher Reference is not supported");
                throw WSSecurityException.INVALID_SECURITY;
            }
            try {
                Key encryptionKey = getKey(KEYUSAGE_DECRYPTION);
                byte[] encryptedKeyBytes = Base64.decode(cipherData.getCipherValue().getValue());
                key = getEncryptionMethod().unwrap(encryptedKeyBytes, encryptionKey, encryptionMethod.getAlgorithmURI());
                this.decryptedKeyMap.put(encryptionMethod.getAlgorithmURI(), key);
                return key;
            } catch (Base64DecodingException e) {
                cat.error("", e);
                throw WSSecurityException.INVALID_SECURITY;
            } catch (XMLSecurityException e) {
                cat.error("", e);
                throw WSSecurityException.INVALID_SECURITY;
            }
        }
        // In any other mode the key is built from the transported bytes set by the generating
        // constructor, shaped for the requestor's encryption method.
        Key transportedKey = WSSecurityHelper.createKeyFromBytes(this.transportedKeyBytes, encryptionMethod);
        this.decryptedKeyMap.put(encryptionMethod.getAlgorithmURI(), transportedKey);
        return transportedKey;
    }

    // Generates random key bytes sized for the algorithm shared by all referenced encrypted types
    private void generateTransportedKey() throws WSSecurityException {
        // Configured stored key bytes take precedence and are used as given, without checking
        // their length.
        if (this.transportedKeyBytes != null) {
            return;
        }
        EncryptedTypeObject[] references = getReferences();
        if (references.length == 0) {
            cat.error(new StringBuffer().append("encryptedKey has no any referencee; id=").append(getWsuId()).toString());
            throw WSSecurityException.INVALID_SECURITY;
        }
        int requiredKeySize = -1;
        // Every target must name an algorithm with a known key length, and all lengths must match
        // because one key serves them all. For example, lengths 16 and 16 give requiredKeySize 16,
        // while 16 followed by 32 fails at the second target with UNSUPPORTED_ALGORITHM.
        for (int i = 0; i < references.length; i++) {
            String algorithmURI = references[i].getEncryptionMethod().getAlgorithmURI();
            if (algorithmURI == null) {
                cat.error(new StringBuffer().append("referencee does not specify algorithm id=").append(references[i].getWsuId()).toString());
                throw WSSecurityException.UNSUPPORTED_ALGORITHM;
            }
            int keyLength = WSSecurityHelper.getKeyLength(algorithmURI);
            if (keyLength < 0) {
                cat.error(new StringBuffer().append("unknown key size for algorithm ").append(algorithmURI).toString());
                throw WSSecurityException.UNSUPPORTED_ALGORITHM;
            } else if (requiredKeySize < 0) {
                requiredKeySize = keyLength;
            } else if (requiredKeySize != keyLength) {
                cat.error(new StringBuffer().append("referencee requires different key size than other referencees id=").append(references[i].getWsuId()).toString());
                throw WSSecurityException.UNSUPPORTED_ALGORITHM;
            }
        }
        if (requiredKeySize < 0) {
            cat.error(new StringBuffer().append("unknown key size for referencees  of encryptedkey; id=").append(getWsuId()).toString());
            throw WSSecurityException.INVALID_SECURITY;
        }
        this.transportedKeyBytes = WSSecurityHelper.getRandomBytes(requiredKeySize);
    }

    /**
     * Resolves the holder's reference list to registered security objects in list order. A null
     * list gives an empty array, a non-local URI is an error, and ids with no registered object
     * are skipped silently, so the result can be shorter than the list.
     */
    public EncryptedTypeObject[] getReferences() throws WSSecurityException {
        LinkedList linkedList = new LinkedList();
        ReferenceList referenceList = ((EncryptedKey) getEncryptedTypeHolder()).getReferenceList();
        if (referenceList == null) {
            return new EncryptedTypeObject[0];
        }
        Iterator references = referenceList.getReferences();
        while (references.hasNext()) {
            String uri = ((Reference) references.next()).getURI();
            if (!uri.startsWith("#")) {
                cat.error("encryptedKey supports local reference only");
                throw WSSecurityException.INVALID_SECURITY;
            }
            EncryptedTypeObject encryptedTypeObject = (EncryptedTypeObject) getSecurityContext().resolveSecurityObjectById(uri.substring(1));
            if (encryptedTypeObject != null) {
                linkedList.add(encryptedTypeObject);
            }
        }
        return (EncryptedTypeObject[]) linkedList.toArray(new EncryptedTypeObject[0]);
    }

    /**
     * Links a target to this key and appends a reference to it by its wsu id, a KeyReference for
     * an EncryptedKey target and a DataReference otherwise; getReferences later resolves the same
     * #id back to the object.
     */
    protected void addReference(EncryptedTypeObject encryptedTypeObject) throws WSSecurityException {
        encryptedTypeObject.setEncryptingKey(this);
        ReferenceList referenceList = ((EncryptedKey) getEncryptedTypeHolder()).getReferenceList();
        String referenceUri = new StringBuffer().append("#").append(encryptedTypeObject.getWsuId()).toString();
        referenceList.add(encryptedTypeObject.getType() == TYPE_ENCRYPTEDKEY ? referenceList.newKeyReference(referenceUri) : referenceList.newDataReference(referenceUri));
    }

    /**
     * Wraps the transported key bytes for output: the KeyInfo is finalized and attached first, the
     * method must allow use in an EncryptedKey, and an IV is created only when none was configured
     * and the method needs one. The wrapped bytes then go into the cipher value as Base64 and the
     * element goes to the front of the security header.
     */
    protected void doFinalEncryption() throws WSSecurityException {
        this.wsKeyInfo.doFinal();
        getEncryptedTypeHolder().setKeyInfo(this.wsKeyInfo.getWrappedKeyInfo());
        com.ixretia.wasp.security.secext.algorithms.encryption.EncryptionMethod encryptionMethod = getEncryptionMethod();
        if (!encryptionMethod.getUsableInEncryptedKey()) {
            cat.error(new StringBuffer().append("algorithm ").append(encryptionMethod.getAlgorithmURI()).append(" is not suitable EncryptedKey id=").append(getWsuId()).toString());
            throw WSSecurityException.INVALID_SECURITY;
        }
        Key secretKey = new SecretKeySpec(this.transportedKeyBytes, "");
        if (this.encryptingIV == null && encryptionMethod.getIvLength() > 0) {
            this.encryptingIV = WSSecurityHelper.getRandomBytes(encryptionMethod.getIvLength());
        }
        // getKey here gives either the KeyInfo's encrypting key or, for a nested key, the outer
        // key's transported key.
        Key key = getKey(KEYUSAGE_ENCRYPTION);
        byte[] encryptedKey = null;
        try {
            // Without an IV the two-argument wrap is used; a configured IV is passed even when the
            // method's IV length is zero.
            if (this.encryptingIV == null) {
                encryptedKey = encryptionMethod.wrap(secretKey, key);
            } else {
                encryptedKey = encryptionMethod.wrap(secretKey, key, this.encryptingIV);
            }
        } catch (XMLSecurityException e) {
            cat.error("", e);
            throw WSSecurityException.INVALID_SECURITY;
        }
        try {
            getEncryptedTypeHolder().getCipherData().setCipherValue(this.factory.newCipherValue(Base64.encode(encryptedKey)));
        } catch (XMLEncryptionException e) {
            cat.error("", e);
            throw WSSecurityException.INVALID_SECURITY;
        }
        // Prepending puts this element before whatever the security header already holds at this
        // point.
        getSecurityContext().prependSecurityElement(this.factory.toElement((EncryptedKey) getEncryptedTypeHolder()));
    }

    /**
     * Receiving finish: finalizes the KeyInfo, then finalizes only EncryptedData targets, leaving
     * nested EncryptedKey targets alone here, and finally records the received key as
     * configuration.
     */
    protected void doFinalDecryption() throws WSSecurityException {
        this.wsKeyInfo.doFinal();
        EncryptedTypeObject[] references = getReferences();
        if (references.length == 0) {
            cat.error("EncryptedKey without reference list");
            throw WSSecurityException.INVALID_SECURITY;
        }
        for (int i = 0; i < references.length; i++) {
            if (references[i].getType() == TYPE_ENCRYPTEDDATACONTENT || references[i].getType() == TYPE_ENCRYPTEDDATAELEMENT) {
                references[i].doFinal();
            }
        }
        getSecurityContext().addReceivedEncryptedKeyConf(getReceivedConf());
    }

    /**
     * Rebuilds an EncryptedKeyConf describing the received key, using the same property names the
     * generating constructor reads, so the result has the shape that constructor accepts.
     */
    protected EncryptedKeyConf getReceivedConf() {
        EncryptedKeyConf newEncryptedKey = getSecurityContext().getMessageConf().newEncryptedKey();
        newEncryptedKey.setWsuId(getWsuId());
        // When the holder has no id, the id is read from the source element; that element is set
        // only by the receiving constructor, which builds the objects whose doFinal reaches this
        // method.
        if (newEncryptedKey.getWsuId() == null) {
            newEncryptedKey.setWsuId(WSSecurityHelper.getWsuIdFromElement(this.encryptedKeyElement));
        }
        com.ixretia.wasp.security.secext.algorithms.encryption.EncryptionMethod encryptionMethod = getEncryptionMethod();
        newEncryptedKey.setEncryptionMethodAlgorithm(encryptionMethod.getAlgorithmURI());
        EncryptionMethodParams params = encryptionMethod.getParams();
        // OAEP parameters map back to properties: a digest URI becomes OAEPDigest and non-empty
        // parameter bytes become OAEPParams in Base64; the array puts the digest first and stays
        // unset when neither exists.
        if (params instanceof OAEPParams) {
            String digestMethodURI = ((OAEPParams) params).getDigestMethodURI();
            byte[] oaepParamBytes = ((OAEPParams) params).getOAEPParamBytes();
            PropertyConf digestProperty = null;
            if (digestMethodURI != null) {
                digestProperty = newEncryptedKey.newEncryptionMethodProperty();
                digestProperty.setPropertyName("OAEPDigest");
                digestProperty.setPropertyValue(digestMethodURI);
            }
            PropertyConf paramsProperty = null;
            if (oaepParamBytes != null && oaepParamBytes.length > 0) {
                paramsProperty = newEncryptedKey.newEncryptionMethodProperty();
                paramsProperty.setPropertyName("OAEPParams");
                paramsProperty.setPropertyValue(Base64.encode(oaepParamBytes));
            }
            if (digestProperty != null && paramsProperty != null) {
                newEncryptedKey.setEncryptionMethodProperties(new PropertyConf[]{digestProperty, paramsProperty});
            } else if (digestProperty != null) {
                newEncryptedKey.setEncryptionMethodProperties(new PropertyConf[]{digestProperty});
            } else if (paramsProperty != null) {
                newEncryptedKey.setEncryptionMethodProperties(new PropertyConf[]{paramsProperty});
            }
        }
        EncryptedTypeObject[] references = getReferences();
        // Each resolved target becomes a #id reference; unresolved ids were already dropped by
        // getReferences.
        if (references != null && references.length > 0) {
            EncryptionReferenceConf[] encryptionReferenceConfArr = new EncryptionReferenceConf[references.length];
            for (int i = 0; i < references.length; i++) {
                encryptionReferenceConfArr[i] = newEncryptedKey.newReference();
                encryptionReferenceConfArr[i].setRefUri(new StringBuffer().append("#").append(references[i].getWsuId()).toString());
            }
            newEncryptedKey.setReferences(encryptionReferenceConfArr);
        }
        KeyInfoConf newKeyInfo = newEncryptedKey.newKeyInfo();
        // KeyInfo is attached only when the wrapper reports that it filled the configuration.
        if (this.wsKeyInfo.setupKeyInfoConf(newKeyInfo)) {
            newEncryptedKey.setKeyInfo(newKeyInfo);
        }
        return newEncryptedKey;
    }

    /**
     * Loads a class by name, turning a missing class into NoClassDefFoundError.
     */
    static Class loadClass(String str) {
        try {
            return Class.forName(str);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static {
        Class cls;
        // Caches the class object and names the logger after it; runs once when the class
        // initializes.
        if (encryptedKeyObjectClass == null) {
            cls = loadClass("com.ixretia.wasp.security.ws.impl.EncryptedKeyObject");
            encryptedKeyObjectClass = cls;
        } else {
            cls = encryptedKeyObjectClass;
        }
        cat = Category.getCategory(cls.getName());
    }
}
