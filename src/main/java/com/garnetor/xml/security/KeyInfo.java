/*
 * Models a ds:KeyInfo element and writes it back as canonical XML. It can be built from a public
 * key, a certificate and a context map, or parsed from a tokenized KeyInfo element. Key material
 * is held as an ordered array of KeyContent objects, each created by KeyContentFactory from a
 * QName. The first entry supplies getPublicKey, and every CertificateContent entry feeds
 * getCertificates. A context map keyed by QName passes data to each content, and its
 * ALL_KEYCONTENTS entry carries data shared by all of them. An optional KeyName is kept beside the
 * contents and is written before them.
 */
package com.garnetor.xml.security;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.security.CertificateContent;
import org.garnetor.xml.security.KeyContent;
import org.garnetor.xml.security.KeyContentFactory;
import org.garnetor.xml.security.KeyValueContent;
import org.garnetor.xml.security.SignatureException;

public class KeyInfo extends SignatureBase {
    private String keyName = null;
    /**
     * Ordered key contents, null until one is added. Position 0 alone decides what getPublicKey
     * returns.
     */
    KeyContent[] keyContents = null;
    /**
     * Set only by the parsing constructor and read by constructElement. The other constructor
     * works from its parameter and leaves this field null.
     */
    Map keyContentsMap = null;

    // namespace prefix of the Signature element
    String signaturePrefix = "";

    /**
     * signaturePrefix must not be null, because toCanonicalXMLString calls equals on it. An empty
     * string gives unprefixed tags.
     */
    public KeyInfo(String hmacKeyName, PublicKey publicKey, X509Certificate certificate,
            Map keyContentsMap, String signaturePrefix) throws SignatureException {
        this.keyName = hmacKeyName;
        this.signaturePrefix = signaturePrefix;
        initKeyContents(publicKey, certificate, keyContentsMap);
    }

    /**
     * Builds keyContents in three steps: one content for each QName key of the map, then a
     * fallback from the raw key or certificate if the map yields none, then merging of the shared
     * properties into every content.
     */
    private void initKeyContents(PublicKey publicKey,
            X509Certificate certificate, Map keyContentsMap)
            throws SignatureException {
        Map propertiesForAll = null;
        if (keyContentsMap != null && keyContentsMap.size() > 0) {
            // Example: a map holding ALL_KEYCONTENTS plus two content QNames has size 3, which
            // gives an array of length 2. The shared entry is skipped inside the loop so the index
            // never runs past the array.
            propertiesForAll = (Map) keyContentsMap
                    .get(KeyContent.ALL_KEYCONTENTS);
            // number of key contents, not counting the properties shared by all
            int keyContentsLen = keyContentsMap.size()
                    - (propertiesForAll == null ? 0 : 1);
            if (keyContentsLen > 0) {
                keyContents = new KeyContent[keyContentsLen];
                int i = 0;
                Iterator it = keyContentsMap.keySet().iterator();
                while (it.hasNext()) {
                    QName qName = (QName) it.next();
                    if (qName.equals(KeyContent.ALL_KEYCONTENTS)) {
                        continue;
                    }
                    KeyContent keyContent = KeyContentFactory
                            .getKeyContent(qName);
                    Map keyContentData = (Map) keyContentsMap.get(qName);
                    keyContent.setContentData(keyContentData);
                    Object keyData = null;
                    // Every map-driven content gets the same source whatever its type: the
                    // certificate when given, else the public key, else null.
                    if (certificate != null) {
                        keyData = certificate;
                    } else if (publicKey != null) {
                        keyData = publicKey;
                    }
                    keyContent.construct(keyData);
                    keyContents[i++] = keyContent;
                }
            }
        }

        // Used only when the map was null or empty, or held just the shared entry. An RSA key wins
        // over a DSA key. The certificate is used only when the public key is absent or is neither
        // RSA nor DSA. With none of these, keyContents stays null.
        if (keyContents == null) {
            // construct the keyInfo from publicKey and certificate
            if (publicKey != null && publicKey instanceof RSAPublicKey) {
                keyContents = new KeyContent[1];
                keyContents[0] = KeyContentFactory
                        .getKeyContent(KeyContent.RSA_KEYCONTENT);
                keyContents[0].construct(publicKey);
            } else if (publicKey != null && publicKey instanceof DSAPublicKey) {
                keyContents = new KeyContent[1];
                keyContents[0] = KeyContentFactory
                        .getKeyContent(KeyContent.DSA_KEYCONTENT);
                keyContents[0].construct(publicKey);
            } else if (certificate != null) {
                keyContents = new KeyContent[1];
                keyContents[0] = KeyContentFactory
                        .getKeyContent(KeyContent.X509CERTIFICATE_KEYCONTENT);
                keyContents[0].construct(certificate);
            }
        }
        // Each content gets a fresh copy of the shared properties with its own data laid over it,
        // so per-content values win on a key clash. The shared map itself is not modified here.
        if (propertiesForAll != null && keyContents != null) {
            for (int i = 0; i < keyContents.length; i++) {
                Map keyContentData = new HashMap(propertiesForAll);
                if (keyContents[i].getContentData() != null)
                    keyContentData.putAll(keyContents[i].getContentData());
                keyContents[i].setContentData(keyContentData);
            }
        }
    }

    /**
     * Parsing constructor. The map is kept so that constructElement can hand context data to the
     * contents it creates. Any failure becomes a SignatureException that keeps the cause.
     */
    public KeyInfo(Tokenizer tokenizedKeyInfo, Map keyContentsMap)
            throws SignatureException {
        // save map of context informations that may be used for construction
        this.keyContentsMap = keyContentsMap;

        try {
            TokenizerUtil.constructChildrenElements(this, tokenizedKeyInfo);
        } catch (Exception ex) {
            throw new SignatureException("Error creating KeyInfo. "
                    + (ex.getMessage() != null ? ex.getMessage() : ""), ex);
        }
    }

    /**
     * Reads the element the tokenizer sits on. KeyValue may add several contents, KeyName sets the
     * name, and any other element is resolved through KeyContentFactory by namespace and local
     * name. Each handled case returns true, and errors are wrapped as SignatureException.
     */
    public boolean constructElement(Tokenizer tokenizer)
            throws SignatureException {
        try {
            String name = tokenizer.getLocalName();
            if (name.equals("KeyValue")) {
                KeyValueContent[] keyValueContents = KeyValue.getKeyValueContents(
                        tokenizer, keyContentsMap);
                addKeyContents(keyValueContents);
                return true;
            }
            if (name.equals("KeyName")) {
                // Steps past the start tag to read the text content, then steps once more past it.
                tokenizer.next();
                keyName = tokenizer.readContent();
                tokenizer.next();
                return true;
            }
            // try to construct Internal or External KeyValue Content
            QName qName = new QName(tokenizer.getNamespace(), tokenizer
                    .getLocalName());
            KeyContent keyContent = KeyContentFactory.getKeyContent(qName);
            // set Context Data if known
            if (keyContentsMap != null) {
                // The context data is a copy of the shared entry with this QName's entry laid over
                // it. If only the QName entry exists, that map is passed as it is. With neither
                // entry, no data is set.
                Map contentData = null;
                if (keyContentsMap.containsKey(KeyContent.ALL_KEYCONTENTS)) {
                    contentData = new HashMap((Map) keyContentsMap
                            .get(KeyContent.ALL_KEYCONTENTS));
                }
                if (keyContentsMap.containsKey(qName)) {
                    if (contentData == null) {
                        contentData = (Map) keyContentsMap.get(qName);
                    } else {
                        contentData.putAll((Map) keyContentsMap.get(qName));
                    }
                }
                if (contentData != null) {
                    keyContent.setContentData(contentData);
                }
            }

            keyContent.construct(tokenizer);
            KeyContent[] contents = { keyContent };
            addKeyContents(contents);
            return true;

        } catch (Exception ex) {
            throw new SignatureException("Error creating KeyInfo. "
                    + (ex.getMessage() != null ? ex.getMessage() : ""), ex);
        }

    }

    /**
     * Only the first content is consulted, even when several are held. An empty or null array
     * throws instead of returning null.
     */
    public PublicKey getPublicKey() throws SignatureException {
        if (keyContents == null || keyContents.length == 0) {
            throw new SignatureException("PublicKey cannot be generated.");
        }
        return keyContents[0].getPublicKey();
    }

    /**
     * Appends the new contents and keeps their order. Example: two held plus one new gives a
     * length-3 array with the new content at index 2. Null or empty input leaves the array
     * unchanged.
     */
    private void addKeyContents(KeyContent[] contents) {
        if (contents == null || contents.length == 0) {
            return;
        }
        if (keyContents == null || keyContents.length == 0) {
            // keyContent is empty -> use the new one
            keyContents = contents;
        } else {
            KeyContent[] newKeyContents = new KeyContent[keyContents.length
                    + contents.length];

            System
                    .arraycopy(keyContents, 0, newKeyContents, 0,
                            keyContents.length);

            System
                    .arraycopy(contents, 0, newKeyContents,
                            keyContents.length, contents.length);

            keyContents = newKeyContents;
        }
    }

    /**
     * Returns an empty string, not an empty KeyInfo element, when there is neither content nor
     * name. With prefix ds the tags read <ds:KeyInfo> and </ds:KeyInfo>. Each child is followed by
     * a newline, and the closing tag has none.
     */
    public String toCanonicalXMLString() throws SignatureException {
        if ((keyContents == null || keyContents.length == 0) && keyName == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        String startTag = "";
        String endTag = "";
        if (!signaturePrefix.equals("")) {
            startTag = "<" + signaturePrefix + ":";
            endTag = "</" + signaturePrefix + ":";
        } else {
            startTag = "<";
            endTag = "</";
        }
        sb.append(startTag).append("KeyInfo>\n");
        if (keyName != null) {
            sb.append(startTag).append("KeyName>").append(escapeText(keyName)).append(
                    endTag).append("KeyName>\n");
        }
        if (keyContents != null) {
            for (int i = 0; i < keyContents.length; i++) {
                sb.append(keyContents[i].toCanonicalXMLString(signaturePrefix))
                        .append("\n");
            }
        }
        sb.append(endTag).append("KeyInfo>");
        return sb.toString();
    }

    /**
     * Escapes only &, < and > for use as element text; quotes pass through unchanged. Example:
     * a<b&c becomes a&lt;b&amp;c.
     */
    private static String escapeText(String text) {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&') {
                sb.append("&amp;");
            } else if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Collects certificates from every CertificateContent in array order and skips null entries.
     * Returns null rather than an empty array when none are found.
     */
    public Certificate[] getCertificates() {
        if (keyContents == null || keyContents.length == 0) {
            return null;
        }
        List certs = new ArrayList();
        for (int i = 0; i < keyContents.length; i++) {
            if (keyContents[i] instanceof CertificateContent) {
                Certificate[] newCerts = ((CertificateContent) keyContents[i])
                        .getCertificates();
                if (newCerts == null || newCerts.length == 0)
                    continue;
                for (int j = 0; j < newCerts.length; j++) {
                    if (newCerts[j] != null) {
                        certs.add(newCerts[j]);
                    }
                }
            }
        }
        if (certs.size() == 0) {
            return null;
        } else {
            return (Certificate[]) certs.toArray(new Certificate[0]);
        }
    }
}
