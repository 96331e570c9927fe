/*
 * Parses a ds:KeyValue element into KeyValueContent objects, one for each child element whose
 * QName KeyContentFactory recognizes. Context data comes from the map by exact QName only. Unlike
 * KeyInfo, no ALL_KEYCONTENTS entry is merged in.
 */
package com.garnetor.xml.security;

import java.util.Map;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.security.KeyContentFactory;
import org.garnetor.xml.security.KeyValueContent;
import org.garnetor.xml.security.SignatureException;

public class KeyValue extends SignatureBase {
    private Map keyContentsMap = null;

    Vector keyValueContents = new Vector();

    /**
     * Returns null, not an empty array, when no child was recognized. Otherwise it returns the
     * contents in the order they were found.
     */
    public static KeyValueContent[] getKeyValueContents(
            Tokenizer tokenizedKeyValue, Map keyContentsMap)
            throws SignatureException {
        KeyValue keyValue = new KeyValue(tokenizedKeyValue, keyContentsMap);
        if (keyValue.keyValueContents.size() == 0) {
            return null;
        }
        KeyValueContent[] ret = new KeyValueContent[keyValue.keyValueContents
                .size()];
        keyValue.keyValueContents.toArray(ret);
        return ret;
    }

    public KeyValue(Tokenizer tokenizer, Map keyContentsMap)
            throws SignatureException {
        this.keyContentsMap = keyContentsMap;
        try {
            TokenizerUtil.constructChildrenElements(this, tokenizer);
        } catch (Exception ex) {
            throw new SignatureException("Error creating KeyValue. "
                    + (ex.getMessage() != null ? ex.getMessage() : ""), ex);
        }
    }

    /**
     * Returns false when the factory knows no content for the QName. The cast runs before the null
     * check, which is harmless because null casts to any type. A factory result that is not a
     * KeyValueContent fails the cast and is wrapped as SignatureException.
     */
    public boolean constructElement(Tokenizer tokenizer)
            throws SignatureException {

        try {
            QName qName = new QName(tokenizer.getNamespace(), tokenizer
                    .getLocalName());
            KeyValueContent keyValueContent = (KeyValueContent) KeyContentFactory
                    .getKeyContent(qName);
            if (keyValueContent == null) {
                // this is not known KeyInfo content
                return false;
            }
            // set the context data
            if (keyContentsMap != null && keyContentsMap.containsKey(qName)) {
                keyValueContent
                        .setContentData((Map) keyContentsMap.get(qName));
            }
            keyValueContent.construct(tokenizer);
            keyValueContents.add(keyValueContent);
            return true;

        } catch (Exception ex) {
            throw new SignatureException("Error creating KeyValue. "
                    + (ex.getMessage() != null ? ex.getMessage() : ""), ex);
        }
    }

}
