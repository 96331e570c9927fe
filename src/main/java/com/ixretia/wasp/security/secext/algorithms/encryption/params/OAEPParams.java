/*
 * Holds the digest method URI and the OAEP parameter bytes for RSA-OAEP key transport. They are
 * either passed in directly or read from the children of an EncryptionMethod element. The element
 * constructor sets each field only when it finds the matching child, so a missing child leaves
 * that field null. The getters then differ: getDigestMethodURI falls back to the default constant,
 * while getOAEPParamBytes returns null. getAlgorithmURI returns the same RSA-OAEP URI whatever was
 * read.
 */
package com.ixretia.wasp.security.secext.algorithms.encryption.params;

import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.utils.Base64;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.EncryptionConstants;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Element;

/**
 * The parameters of rsa-oaep-mgf1p: the digest method (SHA-1 when none is given) and the OAEP
 * parameter bytes (none when absent).
 */
public class OAEPParams implements EncryptionMethodParams {
    public static final String DEFAULT_DIGEST_METHOD = Constants.ALGO_ID_DIGEST_SHA1;

    private String digestMethodURI;
    private byte[] oaepParamBytes;

    public OAEPParams(String digestMethodURI, byte[] oaepParamBytes) {
        this.digestMethodURI = digestMethodURI;
        this.oaepParamBytes = oaepParamBytes;
    }

    /**
     * Reads the ds:DigestMethod and xenc:OAEPparams children of an EncryptionMethod element.
     */
    public OAEPParams(Element encryptionMethodElem) throws XMLSecurityException {
        // The search starts at the element's first child and index 0 picks the first
        // ds:DigestMethod among those siblings.
        Element digestMethod = XMLUtils.selectDsNode(encryptionMethodElem.getFirstChild(), Constants._TAG_DIGESTMETHOD, 0);
        if (digestMethod != null) {
            digestMethodURI = digestMethod.getAttributeNS(null, Constants._ATT_ALGORITHM);
        }
        Element params = XMLUtils.selectXencNode(encryptionMethodElem.getFirstChild(), EncryptionConstants._TAG_OAEPPARAMS, 0);
        if (params != null) {
            try {
                // All text children are joined before decoding, so a value split over several text
                // nodes still decodes as one.
                oaepParamBytes = Base64.decode(XMLUtils.getFullTextChildrenFromElement(params));
            } catch (Base64DecodingException e) {
                // The decoding error is kept as the cause, so callers only handle
                // XMLSecurityException.
                throw new XMLSecurityException("empty", e);
            }
        }
    }

    public String getAlgorithmURI() {
        return EncryptionConstants.ALGO_ID_KEYTRANSPORT_RSAOAEP;
    }

    public String getDigestMethodURI() {
        // The field is null only when no DigestMethod child was found or the first constructor was
        // given null.
        return digestMethodURI == null ? DEFAULT_DIGEST_METHOD : digestMethodURI;
    }

    public byte[] getOAEPParamBytes() {
        // The stored array itself is returned, so a caller that changes it changes these
        // parameters.
        return oaepParamBytes;
    }
}
