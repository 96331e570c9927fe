/*
 * Holds an RSA public key as a modulus and an exponent for a ds:RSAKeyValue. It can be filled from
 * an RSAPublicKey, or from a tokenized element where constructElement reads Base64 Modulus and
 * Exponent children. It turns these values back into canonical XML, or into a JCA PublicKey
 * through KeyFactory. Either field may be null until its source supplies it.
 */
package com.garnetor.xml.security;

import com.garnetor.wasp.Constants;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import org.garnetor.util.Base64;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.security.KeyContent;
import org.garnetor.xml.security.KeyValueContent;
import org.garnetor.xml.security.SignatureException;

public class RSAKeyContent extends KeyValueContent implements TokenizerProcessor {

    private BigInteger modulus;

    private BigInteger exponent;

    public RSAKeyContent() {
        qname = KeyContent.RSA_KEYCONTENT;
    }

    public void construct(Tokenizer tokenizedKeyContent)
            throws SignatureException {
        TokenizerUtil.constructChildrenElements(this, tokenizedKeyContent);

    }

    /**
     * Modulus and Exponent hold Base64 text that is decoded as an unsigned big-endian number.
     * Signum 1 keeps the value positive, so the bytes 0x80 0x01 give 32769 rather than a negative
     * number. Any other element name returns false.
     */
    public boolean constructElement(Tokenizer tokenizer)
            throws SignatureException {
        try {
            String name = tokenizer.getLocalName();
            if (name.equals("Modulus")) {
                tokenizer.next();
                String modulusStr = tokenizer.readContent();
                modulus = new BigInteger(1, Base64.decode(modulusStr
                        .getBytes(Constants.UTF_8)));
                tokenizer.next();
                return true;
            }
            if (name.equals("Exponent")) {
                tokenizer.next();
                String exponentStr = tokenizer.readContent();
                exponent = new BigInteger(1, Base64.decode(exponentStr
                        .getBytes(Constants.UTF_8)));
                tokenizer.next();
                return true;
            }
            return false;

        } catch (Exception ex) {
            throw new SignatureException("Error creating RSAKezValue. "
                    + (ex.getMessage() != null ? ex.getMessage() : ""), ex);
        }
    }

    /**
     * Only an RSAPublicKey is accepted. Any other object, including a certificate, is rejected
     * with its class name in the message.
     */
    public void construct(Object keyData) throws SignatureException {
        if (keyData instanceof RSAPublicKey) {
            RSAPublicKey rsaPublicKey = (RSAPublicKey) keyData;
            modulus = rsaPublicKey.getModulus();
            exponent = rsaPublicKey.getPublicExponent();
        } else {
            throw new SignatureException(
                    "cannot construct RSAKeyContent with a given type of PublicKey: "
                            + keyData.getClass().getName());
        }

    }

    /**
     * Nests RSAKeyValue inside KeyValue and puts the given prefix on every tag. Modulus and
     * Exponent are written only when set. With prefix ds the output starts with <ds:KeyValue>,
     * followed by <ds:RSAKeyValue> on the next line.
     */
    public String toCanonicalXMLString(String signaturePrefix)
            throws SignatureException {
        try {
            byte[] encodedByteArray = null;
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
            sb.append(startTag).append("KeyValue>\n");
            sb.append(startTag).append("RSAKeyValue>\n");
            if (modulus != null) {
                sb.append(startTag).append("Modulus>");
                encodedByteArray = Base64.encode(modulus.toByteArray(), false);

                sb.append(new String(encodedByteArray, Constants.UTF_8));
                sb.append(endTag).append("Modulus>\n");
            }
            if (exponent != null) {
                sb.append(startTag).append("Exponent>");
                encodedByteArray = Base64.encode(exponent.toByteArray(), false);

                sb.append(new String(encodedByteArray, Constants.UTF_8));
                sb.append(endTag).append("Exponent>\n");
            }
            sb.append(endTag).append("RSAKeyValue>\n");
            sb.append(endTag).append("KeyValue>");
            return sb.toString();
        } catch (Exception ex) {
            throw new SignatureException("Error creating RSAKeyValue. "
                    + (ex.getMessage() != null ? ex.getMessage() : ""), ex);
        }
    }

    /**
     * Builds a new key from the stored modulus and exponent on each call. Any failure from the
     * spec or the factory is wrapped as SignatureException.
     */
    public PublicKey getPublicKey() throws SignatureException {
        try {
            KeyFactory rsaFactory = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec rsaKeyspec = new RSAPublicKeySpec(modulus,
                    exponent);

            return rsaFactory.generatePublic(rsaKeyspec);
        } catch (Exception ex) {
            throw new SignatureException("Error creating RSAPublicKey. "
                    + (ex.getMessage() != null ? ex.getMessage() : ""), ex);
        }
    }

    public KeyContent newInstance() {
        return new RSAKeyContent();
    }
}
