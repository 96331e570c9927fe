/*
 * Key content that points to a license by URI and takes its key and certificates from the document
 * found there. construct(Tokenizer) reads the URI text and resolves it with UriResolver against
 * the default document held in contentData. It then keeps either a nested KeyInfo or a
 * BinaryLicense, depending on the resolved element. getPublicKey and getCertificates delegate to
 * whichever was kept. contentData must be set before construct(Tokenizer) or toCanonicalXMLString
 * is called, because both read from it.
 */
package com.garnetor.xml.security;

import java.security.PublicKey;
import java.security.cert.Certificate;

import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.security.CertificateContent;
import org.garnetor.xml.security.KeyContent;
import org.garnetor.xml.security.SignatureException;

public class LicenseLocation extends KeyContent implements CertificateContent {
    public static final int LICENSE_UNKNOWN = -1;

    public static final int LICENSE_KEYINFO = 0;

    public static final int LICENSE_BINARY = 1;

    /**
     * Stays LICENSE_UNKNOWN until construct(Tokenizer) classifies the resolved element.
     */
    private int licenseType = LICENSE_UNKNOWN;

    private BinaryLicense binaryLicense = null;

    private KeyInfo keyInfo = null;

    public LicenseLocation() {
        qname = KeyContent.LICENSE_LOCATION_KEYCONTENT;
    }

    public KeyContent newInstance() {
        return new LicenseLocation();
    }

    /**
     * Building from raw key material does nothing. Such an instance holds no key, so getPublicKey
     * throws.
     */
    public void construct(Object keyData) throws SignatureException {
        // no operation here

    }

    /**
     * Ignores signaturePrefix and always writes a wssec element that declares its own namespace.
     * The URI comes from contentData under LICENSE_LOCATION_URI, not from the value read by
     * construct.
     */
    public String toCanonicalXMLString(String signaturePrefix)
            throws SignatureException {
        StringBuffer sb = new StringBuffer();
        sb
                .append("<wssec:licenseLocation xmlns:wssec=\"http://schemas.xmlsoap.org/ws/2001/10/security\">");
        String uri = (String) contentData.get("LICENSE_LOCATION_URI");
        sb.append(uri);
        sb.append("</wssec:licenseLocation>");
        return sb.toString();
    }

    /**
     * Both local name and namespace must match. Comparing from the constant side means a null
     * namespace yields LICENSE_UNKNOWN instead of failing.
     */
    private int getLicenseType(Tokenizer licenseTokenizer)
            throws SignatureException {
        try {
            if (licenseTokenizer.getLocalName().equals("binaryLicense")
                    && "http://schemas.xmlsoap.org/ws/2001/10/license"
                            .equals(licenseTokenizer.getNamespace())) {
                return LICENSE_BINARY;
            }
            if (licenseTokenizer.getLocalName().equals("KeyInfo")
                    && "http://www.w3.org/2000/09/xmldsig#"
                            .equals(licenseTokenizer.getNamespace())) {
                return LICENSE_KEYINFO;
            }
            return LICENSE_UNKNOWN;

        } catch (Exception ex) {
            throw new SignatureException(
                    "Error getting LicenseType. "
                            + (ex.getMessage() != null ? ex.getMessage() : ""),
                    ex);
        }
    }

    public void construct(Tokenizer tokenizer) throws SignatureException {
        try {
            tokenizer.next();
            String uri = tokenizer.readContent();
            tokenizer.next();

            Tokenizer defaultDocument = (Tokenizer) contentData
                    .get("LICENSE_LOCATION_DEFFAULT_DOCUMENT");

            Tokenizer licenseTokenizer = UriResolver.resolve(uri,
                    defaultDocument);
            licenseType = getLicenseType(licenseTokenizer);

            // The same contentData becomes the context map of the nested KeyInfo or BinaryLicense,
            // so shared data reaches the contents found inside the license. An unknown type builds
            // neither.
            if (licenseType == LICENSE_KEYINFO) {
                keyInfo = new KeyInfo(licenseTokenizer, contentData);
            }
            if (licenseType == LICENSE_BINARY) {
                binaryLicense = new BinaryLicense(licenseTokenizer, contentData);

            }
        } catch (Exception ex) {
            throw new SignatureException("Error creating LicenseLocation. "
                    + (ex.getMessage() != null ? ex.getMessage() : ""), ex);
        }
    }

    /**
     * KeyInfo is checked first. With an unknown license type neither object is set, so this
     * throws.
     */
    public PublicKey getPublicKey() throws SignatureException {
        if (keyInfo != null) {
            return keyInfo.getPublicKey();
        }
        if (binaryLicense != null) {
            return binaryLicense.getPublicKey();
        }
        throw new SignatureException("cannot generate key from licenseLocation");
    }

    /**
     * Returns null when the type is unknown or when the matching object was not built.
     */
    public java.security.cert.Certificate[] getCertificates() {
        if (licenseType == LICENSE_KEYINFO) {
            if (keyInfo != null) {
                return keyInfo.getCertificates();
            } else {
                return null;
            }
        } else if (licenseType == LICENSE_BINARY) {
            if (binaryLicense != null) {
                return binaryLicense.getCertificates();
            } else {
                return null;
            }
        } else {
            // unknown type of license
            return null;
        }
    }

}
