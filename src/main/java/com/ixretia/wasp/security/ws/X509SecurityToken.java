package com.ixretia.wasp.security.ws;

import com.garnetor.debug.Category;
import com.garnetor.security.util.Base64;
import com.garnetor.security.util.CertUtil;
import org.apache.xml.security.exceptions.XMLSecurityException;
import com.ixretia.wasp.security.secext.utils.ElementProxy;
import com.ixretia.wasp.security.ws.iface.WSSecurity;
import com.ixretia.wasp.security.ws.impl.InternalWSSecurityContext;
import com.ixretia.wasp.security.ws.impl.WSSecurityHelper;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.garnetor.security.jaas.NamePasswordCredential;
import org.garnetor.security.jaas.PrivateKeyCertsCredential;
import org.ixretia.wasp.security.ws.SecurityContext;
import org.ixretia.wasp.security.ws.SecurityTokenSPI;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.PropertyConf;
import org.ixretia.wasp.security.ws.conf.SecurityTokenConf;
import org.ixretia.wasp.security.ws.conf.WSSEConf;
import org.w3c.dom.Element;

/**
 *  A class representing a BinarySecuritiToken (x.509)
 */
public class X509SecurityToken extends SecurityTokenSPI {

    private static final Category log = Category.getCategory(X509SecurityToken.class.getName());

    public final static String TOKEN_PROFILE_URI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0";

    public final static MessageDigest messageDigest;

    static {
        try {
            // If SHA-1 is unavailable, class initialization fails and the class cannot be used at
            // all.
            messageDigest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("cannot get instance of SHA1 message digest " + e.toString());
        }
    }

    private X509Certificate x509Certificate = null;

    private PrivateKey privateKey;

    /**
     * Constructor
     * @param securityContext InternalWSSecurityContext.
     * @param cert X509Certificate to use.
     * @param privateKey PrivateKey to use.
     * @param isExternal true if the token is external.
     * @throws XMLSecurityException passerby
     */
    public X509SecurityToken(SecurityContext securityContext, X509Certificate cert, PrivateKey privateKey,
            boolean isExternal) throws XMLSecurityException {
        super(securityContext, isExternal);
        this.privateKey = privateKey;
        setX509Certificate(cert);
    }

    /**
     *  Create a X509SecurityToken object from an element.
     * @param element Element.
     * @param securityContext InternalWSSecurityContext.
     * @throws XMLSecurityException passerby
     */
    public X509SecurityToken(Element element, SecurityContext securityContext) throws XMLSecurityException {
        super(element, securityContext);
    }

    /**
     * Returns the certificates KeyIdentifier
     * @return keyIdentifier as byte array
     * @throws WSSecurityException passerby
     */
    public byte[] getKeyIdentifier() throws WSSecurityException {
        X509Certificate cert = getX509Certificate();
        return getKeyIdentifier(cert, getWsuId());
    }

    /**
     * Returns the certificates KeyIdentifier
     * @param cert the certificate
     * @param wsuId the token id used in the error message
     * @return keyIdentifier as byte array
     */
    public static byte[] getKeyIdentifier(X509Certificate cert, String wsuId) {
        // A missing certificate is reported as an authentication failure, with the token id only
        // in the log.
        if (cert == null) {
            log.error("cannot get certificate for BinarySecurityToken id=" + wsuId);
            throw WSSecurityException.FAILED_AUTHENTICATION;
        }
        //try to find SubjectKeyIdentifier OID
        byte[] retVal = getSKIExtensionIOP(cert);
        if (retVal != null) {
            return retVal;
        }
        Key publicKey = cert.getPublicKey();
        // The digest is one shared static instance, which is not safe for concurrent use, so every
        // use locks it. The reset clears state left by an earlier caller.
        synchronized (messageDigest) {
            messageDigest.reset();
            // Used only when the certificate has no SubjectKeyIdentifier extension. The result is
            // the SHA-1 of the encoded public key, always 20 bytes.
            return messageDigest.digest(publicKey.getEncoded());
        }
    }

    /*
     * get the value of the OID(2.5.29.14 - SubjectKeyIdentifier) extension stripped
     * of IOP prefix..
     */
    public static byte[] getSKIExtensionIOP(X509Certificate cert) {
        byte ext[] = cert.getExtensionValue("2.5.29.14");
        if (ext != null) {
            // The extension value arrives as a DER OCTET STRING that wraps the identifier's own
            // OCTET STRING. Each header is a tag byte plus a one-byte length, so 4 bytes are
            // dropped: a 20-byte identifier arrives as 24 bytes and 20 are returned.
            byte[] keyIdentifier = new byte[ext.length - 4];
            System.arraycopy(ext, 4, keyIdentifier, 0, keyIdentifier.length);
            return keyIdentifier;
        }
        return null;
    }

    /**
     *  Returns a key used for encrypting 
     * @return the key
     * @throws WSSecurityException passerby
     */
    public Key getEncryptingKey() throws WSSecurityException {
        // Encryption and signature verification use the certificate's public key. Decryption and
        // signing need the private key and go through the credential lookup.
        return getPublicKey();
    }

    /**
     * Returns a key used for decrypting
     * @return the key 
     * @throws WSSecurityException passerby
     */
    public Key getDecryptingKey() throws WSSecurityException {
        return getPrivateKey();
    }

    /**
     * Returns a key used for signing (private)
     * @return the key
     * @throws WSSecurityException passerby
     */
    public Key getSigningKey() throws WSSecurityException {
        return getPrivateKey();
    }

    /**
     * Returns a key used for verifying signatures (public)
     * @return the key
     * @throws WSSecurityException passerby
     */
    public Key getAuthenticatingKey() throws WSSecurityException {
        return getPublicKey();
    }

    /**
     *  Sets the ValueType attribute.
     *
     * @param valueType  The ValueType to set.
     */
    public void setValueType(String valueType) {
        addAnyAttribute("ValueType", valueType);
    }

    /**
     * Returns the ValueType attribute.
     *
     * @return The ValueType.
     */
    public String getValueType() {
        return WSSecurityHelper.getAttributeNS((String) null, "ValueType", getElement());
    }

    /**
     * Returns the default specification ValueType for KeyIdentifier defined for this
     * token. Returned value is specification dependent. 
     * @return specification VelueType.
     */
    public String getKeyIdentifierValueType() {
        // Outside the RC namespaces the default from the superclass applies. Inside them the
        // profile URI with the X509SubjectKeyIdentifier fragment is used.
        String wsseNamespace = getSecurityContext().getWsseNamespace();
        if (!WSSecurity.RC_SECURITY_URI_LIST.contains(wsseNamespace)) {
            return super.getKeyIdentifierValueType();
        } else {
            return TOKEN_PROFILE_URI + '#' + KEY_IDENTIFIER_VALUE_TYPE;
        }
    }

    private static final String KEY_IDENTIFIER_VALUE_TYPE = "X509SubjectKeyIdentifier";

    /**
     *  Sets the EncodingType.
     *
     * @param encodingType  The EncodingType to set.
     */
    public void setEncodingType(String encodingType) {
        addAnyAttribute("EncodingType", encodingType);
    }

    /**
     * Returns the EncodingType attribute.
     *
     * @return The EncodingType.
     */
    public String getEncodingType() {
        return WSSecurityHelper.getAttributeNS((String) null, "EncodingType", getElement());
    }

    /**
     *  Sets the X509Certificate to be used for this token.
     *
     * @param cert The X509Certificate to set.
     * @throws XMLSecurityException passerby
     */
    public void setX509Certificate(X509Certificate cert) throws XMLSecurityException {
        // The certificate is cached and also written as base64 element text, so outgoing tokens
        // never need to be parsed back.
        this.x509Certificate = cert;
        try {
            addBase64Text(cert.getEncoded());

            String valueType = null;
            String encodingType = null;
            String wsseNamespace = getSecurityContext().getWsseNamespace();
            // This choice of ValueType/EncodingType must stay in step with the checks in
            // getX509Certificate and doFinal, or received tokens will be rejected.
            if (!WSSecurity.RC_SECURITY_URI_LIST.contains(wsseNamespace)) {
                // The prefix here comes from the default prefix of the base namespace, not from an
                // element, because the token is being built.
                String wssePrefix = ElementProxy.getDefaultPrefix(getBaseNamespace());
                if (wssePrefix == null) {
                    wssePrefix = "";
                } else {
                    wssePrefix = wssePrefix + ":";
                }

                valueType = wssePrefix + "X509v3";
                encodingType = wssePrefix + "Base64Binary";
            } else {
                valueType = TOKEN_PROFILE_URI + "#" + "X509v3";
                encodingType = WSSecurityHelper.fromNs2SpecLocation(wsseNamespace) + "#" + "Base64Binary";
            }
            setValueType(valueType);
            setEncodingType(encodingType);
        } catch (CertificateEncodingException e) {
            throw new XMLSecurityException(e);
        }
    }

    /**
     * Returns the public key of this certificate
     * @return the public key of this certificate
     * @throws WSSecurityException is certificate is not found.
     */
    protected PublicKey getPublicKey() throws WSSecurityException {
        return getX509Certificate().getPublicKey();
    }

    /**
     * Returns the private key of this certificate
     * @return the private key of this certificate
     * @throws WSSecurityException if private key is not found.
     */
    protected PrivateKey getPrivateKey() throws WSSecurityException {
        // Lookup order: the key given to the constructor, then a PrivateKeyCertsCredential whose
        // certificate equals this token's, then a keystore entry opened with each
        // NamePasswordCredential. The first non-null key wins.
        if (privateKey != null) {
            return privateKey;
        }
        X509Certificate cert = getX509Certificate();
        
        // first try, if we have PrivateKeyCertsCredential
        PrivateKeyCertsCredential[] pkcCreds = (PrivateKeyCertsCredential[]) WSSecurityHelper.
                getCurrentCredentials(privateKeyCertsCredentialClass == null ?
                        (privateKeyCertsCredentialClass = classForName("org.garnetor.security.jaas.PrivateKeyCertsCredential")) : 
                            privateKeyCertsCredentialClass);

        for (int i = 0; i < pkcCreds.length; i++) {
            if (cert.equals(pkcCreds[i].getCertificate())) {
                PrivateKey key = pkcCreds[i].getPrivateKey();
                if (key != null) {
                    return key;
                }
            }
        }
        // second try, if we have NamePasswordCredential and there is a keystore...
        NamePasswordCredential[] npCreds = (NamePasswordCredential[]) WSSecurityHelper.
                getCurrentCredentials(namePasswordCredentialClass == null ? 
                        (namePasswordCredentialClass = classForName("org.garnetor.security.jaas.NamePasswordCredential")) :
                            namePasswordCredentialClass);
        for (int i = 0; i < npCreds.length; i++) {
            // Each name/password pair opens a keystore entry through the security context. Entries
            // whose certificate differs are skipped.
            PrivateKeyCertsCredential pkcCred = 
                    WSSecurityHelper.createPrivateKeyCertsCredentials(npCreds[i].getName(), 
                            npCreds[i].getPassword(), (InternalWSSecurityContext) getSecurityContext());
            if (cert.equals(pkcCred.getCertificate())) {
                PrivateKey key = pkcCred.getPrivateKey();
                if (key != null) {
                    return key;
                }
            }
        }
        // fail
        log.error("Cannot find any NamePasswordCredential or PrivateKeyCertsCredentials"
                + " identifying private key");
        throw WSSecurityException.FAILED_AUTHENTICATION;        
    }

    /**
     * Returns the X509Certificate.
     *
     * @return The x509Certificate
     * @throws WSSecurityException invalid certificate
     */
    public X509Certificate getX509Certificate() throws WSSecurityException {
        if (this.x509Certificate != null) {
            return this.x509Certificate;
        }
        // The certificate is parsed from the element on first call and cached in the field, so
        // later calls skip validation and parsing.
        Element tokenElement = getElement();
        String encodingType = null;
        String valueType = null;
        String wsseNamespace = getSecurityContext().getWsseNamespace();
        // Outside the RC namespaces the expected attribute values are QName-style strings built
        // from the element's own prefix, e.g. "wsse:X509v3". Inside them they are full URIs with a
        // fragment.
        if (!WSSecurity.RC_SECURITY_URI_LIST.contains(wsseNamespace)) {
            String prefix = tokenElement.getPrefix();
            if (prefix != null) {
                prefix = prefix + ":";
            } else {
                prefix = "";
            }
            if (prefix == null || ":".equals(prefix)) {
                prefix = "";
            }
            encodingType = prefix + "Base64Binary";
            valueType = prefix + "X509v3";
        } else {

            //Do WSS profile bookkeeping
            valueType = TOKEN_PROFILE_URI + "#" + "X509v3";
            encodingType = WSSecurityHelper.fromNs2SpecLocation(wsseNamespace) + "#" + "Base64Binary";
        }
        // legal values of these are well defined
        if (!WSSecurity.KNOWN_SECURITY_URI_LIST.contains(tokenElement.getNamespaceURI()) 
                || !encodingType.equals(tokenElement.getAttributeNS(null, "EncodingType"))
                    || !valueType.equals(tokenElement.getAttributeNS(null, "ValueType"))) {
            log.error("unsupported combination of ValueType and EncodingType");
            throw WSSecurityException.INVALID_SECURITY_TOKEN;
        }
        // Any decoding or parsing problem is mapped to FAILED_AUTHENTICATION. A wrong
        // ValueType/EncodingType pair above is mapped to INVALID_SECURITY_TOKEN instead.
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(getBytesFromTextChild()));
            this.x509Certificate = cert;
            return cert;
        } catch (Exception e) {
            log.error("", e);
            throw WSSecurityException.FAILED_AUTHENTICATION;
        }
    }

    public void doFinal(int processMode) {
        // 1 marks the receiving side, where the certificate trust is checked
        if (processMode == PM_RECEIVE) {
            // The expected ValueType is built the same way as in getX509Certificate, from the
            // element's own prefix. A token whose ValueType does not match is passed without a
            // trust check.
            String wssePrefix = getElement().getPrefix();
            if (wssePrefix == null || wssePrefix.length() == 0) {
                wssePrefix = "";
            } else {
                wssePrefix = wssePrefix + ":";
            }
            String valueType = null;
            if (!WSSecurity.RC_SECURITY_URI_LIST.contains(getSecurityContext().getWsseNamespace())) {
                valueType = wssePrefix + "X509v3";
            } else {
                valueType = TOKEN_PROFILE_URI + "#" + "X509v3";
            }
            if (valueType.equals(getValueType())) {
                WSSEConf securityConf = WSSecurityHelper.getSecurityConfiguration();
                // The trust check is skipped only when the configuration explicitly returns TRUE.
                // A missing configuration or an unset flag keeps the check on.
                Boolean checkDisabled = Boolean.FALSE;
                if (securityConf != null) {
                    checkDisabled = securityConf.getDisableCertCheck();
                    if (checkDisabled == null) {
                        checkDisabled = Boolean.FALSE;
                    }
                }

                if (!Boolean.TRUE.equals(checkDisabled)) {
                    X509Certificate x509Certificate = getX509Certificate();
                    // An untrusted certificate makes the whole token invalid on the receiving
                    // side.
                    if (!CertUtil.IsCertTrusted(x509Certificate)) {
                        log.error("The received certificate is not trusted " +
                                                x509Certificate.getSubjectUniqueID());
                        throw WSSecurityException.INVALID_SECURITY_TOKEN;
                    }
                }
            }
        }
    }

    public SecurityTokenConf getReceivedConf() {
        // The received certificate is exported as a single base64 property. If encoding fails, the
        // error is logged and the configuration is returned without properties.
        SecurityTokenConf tokenConf = getSecurityContext().getMessageConf().newSecurityToken();
        X509Certificate x509Certificate = getX509Certificate();
        if (x509Certificate != null) {
            PropertyConf propertyConf = tokenConf.newProperty();
            try {
                propertyConf.setPropertyName("base64Certificate");
                propertyConf.setPropertyValue(new String(Base64.encode(x509Certificate.getEncoded()), "UTF-8"));
                tokenConf.setProperties(new PropertyConf[] { propertyConf });
            } catch (Exception e) {
                log.error("", e);
            }
        }
        return tokenConf;
    }

    public String getType() {
        // Matches the "X509v3" suffix used in ValueType.
        return "X509v3";
    }

    /**
     * A missing credential class is turned into an unchecked error, so callers need no checked
     * exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class privateKeyCertsCredentialClass;
    static Class namePasswordCredentialClass;
}
