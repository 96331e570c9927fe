package com.garnetor.xml.security;

import com.garnetor.debug.Category;
import com.garnetor.wasp.Constants;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import javax.crypto.SecretKey;

import org.garnetor.util.Base64;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.xml.security.SignatureException;

/**
 *
 * SignatureValue.
 */
public class SignatureValue {
      
      /** Used to get the Algorithm for Signature. */
      protected String signatureAlgorithmId = null;
      
      private static final Category log = Category.getCategory("com.garnetor.xml.security.SignatureValue");
      
      public static SignatureValue getInstance(String signatureAlgorithmId) throws SignatureException {
            if (signatureAlgorithmId.equals("http://www.w3.org/2000/09/xmldsig#dsa-sha1")) {
                  return new DSASignatureValue();
            }
            if (signatureAlgorithmId.equals("http://www.w3.org/2000/09/xmldsig#rsa-sha1")) {
                  return new RSASignatureValue();
            }
            if (signatureAlgorithmId.equals("http://www.w3.org/2000/09/xmldsig#hmac-sha1")) {
                  return new HmacSignatureValue();
            }
            throw new SignatureException("Error during getSignatureValue. This signature algorithm not implemented");
      }
      
      /**
       *  Create a SignatureValue using SignedInfo and PrivateKey for an RSA or DSA signature.
       *  @param signedInfo SignedInfo
       *  @param privateKey PrivateKey
       *  @exception SignatureException signature exception during creating signature value.
       */
      public String getSignatureValue(SignedInfo signedInfo, PrivateKey privateKey) throws SignatureException {
            byte[] signedValueArr = getSignatureBytesValue(signedInfo, privateKey);
            byte[] signedValueArr64;
            signedValueArr64 = Base64.encode(signedValueArr, false);
            try {
                  return new String(signedValueArr64, Constants.UTF_8);
            } catch (UnsupportedEncodingException e) {
                  throw new RuntimeWrappedException(e);
            }
      }
      
      /**
       *  Create a SignatureValue using SignedInfo and SecretKey for an HMAC signature.
       *  This signature must be implemented in extended class.
       *  @param signedInfo SignedInfo
       *  @param key SecretKey
       *  @exception SignatureException signature exception during creating signature value.
       */
      public String getSignatureValue(SignedInfo signedInfo, SecretKey key) throws SignatureException {
            throw new SignatureException("This method should be implemented by extended class.");
      }
      
      
      /**
       *  Create a SignatureValue in binary form using SignedInfo and PrivateKey for an RSA or DSA signature.
       *  @param signedInfo SignedInfo
       *  @param privateKey PrivateKey
       *  @exception SignatureException signature exception during creating signature value.
       */
      protected byte[] getSignatureBytesValue(SignedInfo signedInfo, PrivateKey privateKey) throws SignatureException {
            byte[] signedValueArr = null;
            try {
                  Signature sig = Signature.getInstance(signatureAlgorithmId);
                  sig.initSign(privateKey);
                  byte[] signedInfoArr = signedInfo.getBytes();
                  sig.update(signedInfoArr);
                  signedValueArr = sig.sign();
            } catch (Exception e) {
                  throw new SignatureException("Error creating SignatureValue. " + (e.getMessage() ==  null ? "" : e.getMessage()), e);
            }
            return signedValueArr;
      }
      
      
      /**
       *  Verify SignatureValue using SignedInfo and PublicKey
       *
       *  @param signedInfo SignedInfo used for create signature value.
       *  @param keyInfo KeyInfo content used for retrieve PublicKey
       *  @param signatureValueBase64 Base64 encoded signature value to check.
       *  @return Returns true if Signature Value is verified. Otherwise returns false.
       */
      public boolean verify(SignedInfo signedInfo, KeyInfo keyInfo, String signatureValueBase64) {
            try {
                  PublicKey publicKey = keyInfo.getPublicKey();
                  Signature sig = Signature.getInstance(signatureAlgorithmId);
                  sig.initVerify(publicKey);
                  sig.update(signedInfo.getBytes());
                  byte[] signatureBytes = getSignatureBytes(signatureValueBase64);
                  return sig.verify(signatureBytes);
            } catch (Exception e) {
                  log.error("error during check signature value", e);
                  return false;
            }
      }
      
      
      /**
       *  Verify SignatureValue using SignedInfo and SecretKey
       *
       *  @param signedInfo SignedInfo used for create signature value.
       *  @param key SecretKey used to compute the expected signature value.
       *  @param signatureValueBase64 Base64 encoded signature value to check.
       *  @return Returns true if Signature Value is verified. Otherwise returns false.
       */
      public boolean verify(SignedInfo signedInfo, SecretKey key, String signatureValueBase64) {
            try {
                  String signatureValue = getSignatureValue(signedInfo, key);
                  if (signatureValueBase64 == null || !MessageDigest.isEqual(signatureValue.getBytes(Constants.UTF_8), signatureValueBase64.getBytes(Constants.UTF_8))) return false;
                  return true;
            } catch (Exception e) {
                  log.error("error during check signature value", e);
                  return false;
            }
      }
      
      
      
      protected byte[] getSignatureBytes(String signatureValueBase64) throws SignatureException {
            byte[] signatureByteArr;
            try {
                  signatureByteArr = Base64.decode(signatureValueBase64.getBytes(Constants.UTF_8));
            } catch (UnsupportedEncodingException e) {
                  throw new RuntimeWrappedException(e);
            }
            return signatureByteArr;
      }
      
      
}
