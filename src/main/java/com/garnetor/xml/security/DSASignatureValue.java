/*
 * Writes and reads the XML form of a SHA1withDSA signature: r and s as two 20-byte big-endian
 * values placed back to back, Base64-encoded without line breaks. getSignatureValue turns the
 * bytes from getSignatureBytesValue into that form through DssSig. getSignatureBytes rebuilds a
 * DssSig from the 40 bytes and returns its Asn1 encoding.
 */
package com.garnetor.xml.security;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.util.DssSig;
import com.garnetor.wasp.Constants;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.PrivateKey;

import org.garnetor.util.Base64;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.xml.security.SignatureException;

/**
 * DSASignatureValue using DSA algorithm.
 *
 * @audience public
 * @exclude_diagram
 */

public class DSASignatureValue extends SignatureValue {

  public DSASignatureValue() {
    signatureAlgorithmId = "SHA1withDSA";
  }

  /**
   * Get BASE64 encoded signature value.
   * @param signedInfo element in pex representation.
   */
  public String getSignatureValue(SignedInfo signedInfo, PrivateKey privateKey) throws SignatureException {
    try {
      byte[] bytesValue = getSignatureBytesValue(signedInfo, privateKey);

      DssSig dss = new DssSig(bytesValue);
      byte[] bytesR = dss.getR().toByteArray();
      byte[] bytesS = dss.getS().toByteArray();

      // toByteArray can give 21 bytes when a sign byte is added, or fewer than 20 for a small
      // value, so both halves are normalised to exactly 20 bytes.
      bytesR = truncateArray(bytesR);
      bytesS = truncateArray(bytesS);

      byte[] xmlBytesValue = new byte[40];
      System.arraycopy(bytesR, 0, xmlBytesValue, 0, 20);
      System.arraycopy(bytesS, 0, xmlBytesValue, 20, 20);
      byte[] signedValueArr64 = Base64.encode(xmlBytesValue, /*insertNL*/ false);

      return new String(signedValueArr64, Constants.UTF_8);
    }
    catch (Exception e) {
      throw new SignatureException(
          "Error creating DSASignatureValue. " +
          ((e.getMessage() != null) ? e.getMessage() : ""),
          e
      );
    }
  }


  /**
   * Keeps the last 20 bytes or left-pads with zeros. A 21-byte array starting with a sign byte of
   * 0x00 loses that byte. A 19-byte array lands at positions 1 to 19 after one zero. The loop only
   * restates the zero default of a new array.
   */
  private byte[] truncateArray(byte [] array) {
    byte [] ret = new byte[20];
    for (int i = 0; i < 20; i++ ) {
      ret[i] = 0;
    }
    if ( array.length > 20) {
      System.arraycopy(array, array.length - 20, ret, 0, 20);
    } else {
      System.arraycopy(array, 0, ret, 20 - array.length, array.length);
    }

    return ret;

  }


  /**
   * Any decoded length other than 40 throws SignatureException. Each half is copied after a zero
   * byte into 21 bytes, so new BigInteger reads it as positive even when its first byte is 0x80 or
   * higher.
   */
  protected byte [] getSignatureBytes(String signatureValue) throws SignatureException {
    try {
      byte[] rsbytes = Base64.decode(signatureValue.getBytes(Constants.UTF_8));
      if (rsbytes.length != 40) {
        throw new SignatureException("Incorrect signature value.");
      }
      byte[] rbytes = new byte[21];
      byte[] sbytes = new byte[21];
      rbytes[0] = 0;
      sbytes[0] = 0;
      System.arraycopy(rsbytes, 0, rbytes, 1, 20);
      System.arraycopy(rsbytes, 20, sbytes, 1, 20);
      DssSig dss = new DssSig(new BigInteger(rbytes), new BigInteger(sbytes));
      return ((Asn1)dss).encode();
    }
    catch (UnsupportedEncodingException e) {
      throw new RuntimeWrappedException(e);
    }
  }


}
