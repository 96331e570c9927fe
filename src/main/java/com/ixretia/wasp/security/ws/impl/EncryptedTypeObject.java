/*
 * Abstract base for a WS-Security object that wraps an XML Encryption EncryptedType, built either
 * from a received element or from an ordered element configuration. A subclass installs the
 * EncryptedType once through setEncryptedTypeHolder. After that, getEncryptionMethod, getType and
 * getWsuId read from it. An optional EncryptedKeyObject can be recorded as the key that encrypts
 * this object. The TYPE_ constants classify the wrapped element.
 */
package com.ixretia.wasp.security.ws.impl;

import com.garnetor.debug.Category;
import com.ixretia.wasp.security.secext.algorithms.encryption.EncryptionMethod;
import com.ixretia.wasp.security.secext.algorithms.encryption.params.EncryptionMethodParams;
import com.ixretia.wasp.security.secext.algorithms.encryption.params.OAEPParams;
import org.apache.xml.security.encryption.EncryptedType;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.utils.Base64;

import org.ixretia.wasp.security.ws.SecurityContext;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.OrderedElementConf;
import org.w3c.dom.Element;

public abstract class EncryptedTypeObject extends WSSecurityObject {

    private static Category cat = Category.getCategory(EncryptedTypeObject.class.getName());

    private EncryptedType encryptedTypeHolder;
    private EncryptedKeyObject encryptingKey;

    /**
     * Type enc:EncryptedKey
     */
    public static final int TYPE_ENCRYPTEDKEY = 1;
    /**
     * Type enc:EncryptedData with Content type
     */
    public static final int TYPE_ENCRYPTEDDATACONTENT = TYPE_ENCRYPTEDKEY << 1;
    /**
     * The three TYPE_ values are 1, 2 and 4, each a separate single bit.
     */
    public static final int TYPE_ENCRYPTEDDATAELEMENT = TYPE_ENCRYPTEDDATACONTENT << 1;

    protected EncryptedTypeObject(SecurityContext securityContext, Element element) throws WSSecurityException {
        super(securityContext, element);
    }

    protected EncryptedTypeObject(SecurityContext securityContext, OrderedElementConf conf) throws WSSecurityException {
        super(securityContext, conf);
    }

    /**
     * Callable only once: any second call throws INVALID_SECURITY, even with the same object, so
     * the holder cannot be replaced after it is installed.
     */
    protected void setEncryptedTypeHolder(EncryptedType encryptedTypeHolder) throws WSSecurityException {
        if (this.encryptedTypeHolder != null) {
            cat.error("encryptedType holder is already set");
            throw WSSecurityException.INVALID_SECURITY;
        }
        this.encryptedTypeHolder = encryptedTypeHolder;
    }

    /**
     * Unlike direct field access in the other methods, this getter fails with INVALID_SECURITY
     * when the holder is still unset rather than returning null.
     */
    protected EncryptedType getEncryptedTypeHolder() throws WSSecurityException {
        if (encryptedTypeHolder == null) {
            cat.error("encryptedType holder is not set");
            throw WSSecurityException.INVALID_SECURITY;
        }
        return encryptedTypeHolder;
    }

    protected EncryptionMethod getEncryptionMethod() throws WSSecurityException {
        try {
            org.apache.xml.security.encryption.EncryptionMethod em = encryptedTypeHolder.getEncryptionMethod();
            EncryptionMethodParams emp = null;
            // Only the RSA-OAEP-MGF1P algorithm gets parameters (its digest algorithm and OAEP
            // params); for any other algorithm emp stays null.
            if ("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p".equals(em.getAlgorithm())) {
                byte[] params = em.getOAEPparams();
                if (params != null) {
                    // OAEP params are held as Base64 text bytes and are decoded here; a null value
                    // means none were given and is passed on as null.
                    params = Base64.decode(params);
                }
                emp = new OAEPParams(em.getDigestAlgorithm(), params);
            }
            return new EncryptionMethod(getSecurityContext().getMessageDocument(), em.getAlgorithm(), emp);
        } catch (XMLSecurityException e) {
            cat.error("", e);
            throw WSSecurityException.INVALID_SECURITY;
        }
    }

    /**
     * Setting the same instance again is allowed, as is setting when nothing is set yet; a
     * different key after one has been set throws INVALID_SECURITY.
     */
    protected void setEncryptingKey(EncryptedKeyObject encryptingKey) throws WSSecurityException {
        if (this.encryptingKey != null && this.encryptingKey != encryptingKey) {
            cat.error("encryptingKey is already set");
            throw WSSecurityException.INVALID_SECURITY;
        }
        this.encryptingKey = encryptingKey;
    }

    /**
     * Returns null when no encrypting key was recorded.
     */
    protected EncryptedKeyObject getEncryptingKey() throws WSSecurityException {
        return encryptingKey;
    }


    public String getWsuId() {
        return encryptedTypeHolder.getId();
    }

    /**
     * Matching is by suffix of the Type URI only, so "...xmlenc#Content" yields
     * TYPE_ENCRYPTEDDATACONTENT (2).
     */
    protected int getType() throws WSSecurityException {
        String type = encryptedTypeHolder.getType();
        if (type != null) {
            if (type.endsWith("#EncryptedKey")) {
                return TYPE_ENCRYPTEDKEY;
            }
            if (type.endsWith("#Content")) {
                return TYPE_ENCRYPTEDDATACONTENT;
            }
            if (type.endsWith("#Element")) {
                return TYPE_ENCRYPTEDDATAELEMENT;
            }
        }
        // A null Type attribute, or one with no recognised suffix, is treated as an encrypted key.
        return TYPE_ENCRYPTEDKEY;
    }

    /**
     * Return the Class object associated with the class or interface
     * with the given string name.
     */

    static Class class$(String className) {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

}
