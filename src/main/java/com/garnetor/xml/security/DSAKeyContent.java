/*
 * Holds a DSA public key as its four components P, Q, G and Y, and converts between three forms:
 * KeyValue XML read from a tokenizer, a JDK DSAPublicKey, and canonical XML text. Parsing goes
 * through TokenizerUtil.constructChildrenElements, which hands child elements to constructElement.
 * The other construct overload copies the fields from an existing key. getPublicKey then builds a
 * JDK key from whatever fields are set at that point.
 */
package com.garnetor.xml.security;

import com.garnetor.wasp.Constants;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;

import org.garnetor.util.Base64;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.security.KeyContent;
import org.garnetor.xml.security.KeyValueContent;
import org.garnetor.xml.security.SignatureException;

/**
 * A DSA KeyContent handler. Works with KeyValue element.
 * KeyValue tokens must be nested in another token, ex: KeyInfo
 * No tokens before and after KeyValue are used.
 *
 * @audience public
 * @exclude_diagram
 */
public class DSAKeyContent extends KeyValueContent implements TokenizerProcessor {

  /**
   * Components stored as non-negative integers. Each stays null until a construct overload sets
   * it.
   */
  private BigInteger P;
  private BigInteger Q;
  private BigInteger G;
  private BigInteger Y;

  public DSAKeyContent() {
    qname = KeyContent.DSA_KEYCONTENT;
  }


  public void construct(Tokenizer tokenizedKeyContent) throws SignatureException {
    TokenizerUtil.constructChildrenElements(this, tokenizedKeyContent);
  }


  /**
   * Accepts only a DSAPublicKey; anything else, null included, throws SignatureException. P, Q and
   * G come from the key's parameters and Y from the key itself.
   */
  public void construct(Object keyData) throws SignatureException {

    if (!(keyData instanceof DSAPublicKey)) {
      throw new SignatureException("the given key is not DSAPublicKey");
    }
    DSAPublicKey dsaPublicKey = (DSAPublicKey) keyData;
    P = dsaPublicKey.getParams().getP();
    Q = dsaPublicKey.getParams().getQ();
    G = dsaPublicKey.getParams().getG();
    Y = dsaPublicKey.getY();
  }


  /**
   * Returns true after consuming a P, Q, G or Y element, leaving the tokenizer past its end. For
   * any other local name it consumes nothing and returns false. A repeated element overwrites the
   * earlier value.
   */
  public boolean constructElement(Tokenizer tokenizer) throws SignatureException {
    String PStr = null;
    String QStr = null;
    String GStr = null;
    String YStr = null;
    try {
      String name = tokenizer.getLocalName();
      if (name.equals("P")) {
        tokenizer.next();
        PStr = tokenizer.readContent();
        // Signum 1 reads the decoded bytes as a positive magnitude even when the top bit is set.
        // For example, the single byte 0x80 gives 128 rather than -128.
        P = new BigInteger(1, Base64.decode(PStr.getBytes(Constants.UTF_8)));
        tokenizer.next();
        return true;
      }
      if (name.equals("Q")) {
        tokenizer.next();
        QStr = tokenizer.readContent();
        Q = new BigInteger(1, Base64.decode(QStr.getBytes(Constants.UTF_8)));
        tokenizer.next();
        return true;
      }
      if (name.equals("G")) {
        tokenizer.next();
        GStr = tokenizer.readContent();
        G = new BigInteger(1, Base64.decode(GStr.getBytes(Constants.UTF_8)));
        tokenizer.next();
        return true;
      }
      if (name.equals("Y")) {
        tokenizer.next();
        YStr = tokenizer.readContent();
        Y = new BigInteger(1, Base64.decode(YStr.getBytes(Constants.UTF_8)));
        tokenizer.next();
        return true;
      }
    }
    catch (Exception e) {
      throw new SignatureException(
          "Error creating DSAKezValue. " +
          ((e.getMessage() != null) ? e.getMessage() : ""),
          e
      );
    }
    return false;
  }


  /**
   * Each tag carries signaturePrefix plus a colon, or no prefix when the prefix is empty. A null
   * prefix throws inside the try and comes out as SignatureException. Components that are still
   * null are left out of the output.
   */
  public String toCanonicalXMLString(String signaturePrefix) throws SignatureException {
    try {

      byte[] encodedByteArray = null;
      StringBuffer sb = new StringBuffer();
      String startTag = "";
      String endTag = "";
      if (!signaturePrefix.equals("")) {
        startTag = new StringBuffer().append("<").append(signaturePrefix).append(":").toString();
        endTag = new StringBuffer().append("</").append(signaturePrefix).append(":").toString();
      }
      else {
        startTag = "<";
        endTag = "</";
      }

      sb.append(startTag).append("KeyValue>\n");
      sb.append(startTag).append("DSAKeyValue>\n");

      if (P != null) {
        sb.append(startTag).append("P>");
        // toByteArray is two's complement, so a value with its top bit set gains a leading zero
        // byte: 128 encodes as 0x00 0x80. The decoder above accepts this form, since it treats the
        // bytes as positive.
        encodedByteArray = Base64.encode(P.toByteArray(), false);
        sb.append(new String(encodedByteArray, Constants.UTF_8));
        sb.append(endTag).append("P>\n");
      }
      if (Q != null) {
        sb.append(startTag).append("Q>");
        encodedByteArray = Base64.encode(Q.toByteArray(), false);
        sb.append(new String(encodedByteArray, Constants.UTF_8));
        sb.append(endTag).append("Q>\n");
      }
      if (G != null) {
        sb.append(startTag).append("G>");
        encodedByteArray = Base64.encode(G.toByteArray(), false);
        sb.append(new String(encodedByteArray, Constants.UTF_8));
        sb.append(endTag).append("G>\n");
      }
      if (Y != null) {
        sb.append(startTag).append("Y>");
        encodedByteArray = Base64.encode(Y.toByteArray(), false);
        sb.append(new String(encodedByteArray, Constants.UTF_8));
        sb.append(endTag).append("Y>\n");
      }

      sb.append(endTag).append("DSAKeyValue>\n");
      sb.append(endTag).append("KeyValue>");

      return sb.toString();
    }
    catch (Exception e) {
      throw new SignatureException(
          "Error creating DSAKezValue. " +
          ((e.getMessage() != null) ? e.getMessage() : ""),
          e
      );
    }

  }

  public PublicKey getPublicKey() throws SignatureException {
    try {
      // DSAPublicKeySpec takes its arguments in the order y, p, q, g, not the field order.
      DSAPublicKeySpec pkspec = new DSAPublicKeySpec(Y, P, Q, G);

      KeyFactory dsaFactory = KeyFactory.getInstance("DSA");
      return dsaFactory.generatePublic(pkspec);
    }
    catch (Exception e) {
      throw new SignatureException(
          "Error getPublicKey DSAKeyValue. " +
          ((e.getMessage() != null) ? e.getMessage() : ""),
          e
      );
    }
  }

  /**
   * Create a new instance of this class.
   * Attribute qname given to new instance will be kept.
   */
  public KeyContent newInstance() {
    return new DSAKeyContent();
  }

}
