package com.ixretia.wasp.security.secext.encryption;

import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.encryption.CipherData;
import org.apache.xml.security.encryption.CipherValue;
import org.apache.xml.security.encryption.DocumentSerializer;
import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.EncryptionMethod;
import org.apache.xml.security.encryption.ReferenceList;
import org.apache.xml.security.encryption.XMLEncryptionException;
import org.apache.xml.security.utils.EncryptionConstants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * What the WS-Security objects ask of the XML Encryption structures beyond the library's
 * <code>org.apache.xml.security.encryption.XMLCipher</code>: a factory of the structures bound to
 * a message document, and the serialization of the data to encrypt.
 */
public class XMLCipher {

    private XMLCipher() {
    }

    /**
     * @return a factory making and reading the structures in the document
     */
    public static Factory getFactory(Document doc) {
        try {
            return new Factory(org.apache.xml.security.encryption.XMLCipher.getInstance(), doc);
        } catch (XMLEncryptionException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Serializes the element, or only its content, as it stands in its document.
     */
    public static String serialize(Element element, boolean content) throws XMLEncryptionException {
        try {
            DocumentSerializer serializer = new DocumentSerializer();
            serializer.setCanonicalizer(Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_PHYSICAL));
            return content ? serializer.serialize(element.getChildNodes()) : serializer.serialize(element);
        } catch (Exception e) {
            throw new XMLEncryptionException("empty", e);
        }
    }

    /**
     * Makes new structures, reads them from elements and writes them into the document.
     */
    public static class Factory {
        private final org.apache.xml.security.encryption.XMLCipher cipher;
        private final Document doc;

        Factory(org.apache.xml.security.encryption.XMLCipher cipher, Document doc) {
            this.cipher = cipher;
            this.doc = doc;
        }

        public CipherData newCipherData(int type) {
            return cipher.createCipherData(type);
        }

        public CipherValue newCipherValue(String value) throws XMLEncryptionException {
            return cipher.createCipherValue(value);
        }

        public EncryptionMethod newEncryptionMethod(String algorithm) {
            return cipher.createEncryptionMethod(algorithm);
        }

        /**
         * @return new EncryptedData whose cipher data is of the type of the given one
         */
        public EncryptedData newEncryptedData(CipherData data) throws XMLEncryptionException {
            return cipher.createEncryptedData(data.getDataType(), null);
        }

        /**
         * @return new EncryptedKey whose cipher data is of the type of the given one
         */
        public EncryptedKey newEncryptedKey(CipherData data) throws XMLEncryptionException {
            return cipher.createEncryptedKey(data.getDataType(), null);
        }

        public EncryptedData newEncryptedData(Element element) throws XMLEncryptionException {
            cipher.init(org.apache.xml.security.encryption.XMLCipher.DECRYPT_MODE, null);
            return cipher.loadEncryptedData(doc, element);
        }

        public EncryptedKey newEncryptedKey(Element element) throws XMLEncryptionException {
            cipher.init(org.apache.xml.security.encryption.XMLCipher.DECRYPT_MODE, null);
            return cipher.loadEncryptedKey(doc, element);
        }

        /**
         * @return a new, empty list of data references
         */
        public ReferenceList newReferenceList() {
            return cipher.createReferenceList(ReferenceList.DATA_REFERENCE);
        }

        /**
         * Reads an xenc:ReferenceList element; its kind is that of its first reference.
         */
        public ReferenceList newReferenceList(Element element) throws XMLEncryptionException {
            ReferenceList result = null;
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() != Node.ELEMENT_NODE || !EncryptionConstants.EncryptionSpecNS.equals(child.getNamespaceURI())) {
                    continue;
                }
                boolean data = EncryptionConstants._TAG_DATAREFERENCE.equals(child.getLocalName());
                if (result == null) {
                    result = cipher.createReferenceList(data ? ReferenceList.DATA_REFERENCE : ReferenceList.KEY_REFERENCE);
                }
                String uri = ((Element) child).getAttributeNS(null, EncryptionConstants._ATT_URI);
                try {
                    result.add(data ? result.newDataReference(uri) : result.newKeyReference(uri));
                } catch (IllegalArgumentException e) {
                    throw new XMLEncryptionException("empty", e);
                }
            }
            return result == null ? newReferenceList() : result;
        }

        public Element toElement(EncryptedData encryptedData) {
            return cipher.martial(doc, encryptedData);
        }

        public Element toElement(EncryptedKey encryptedKey) {
            return cipher.martial(doc, encryptedKey);
        }

        public Element toElement(ReferenceList referenceList) {
            return cipher.martial(doc, referenceList);
        }
    }
}
