/*
 * Holds one X.509 certificate as KeyInfo content. It is filled either by parsing an X509Data
 * element, with construct(Tokenizer) driving constructElement through TokenizerUtil, or directly
 * from a certificate object. It writes the certificate back as Base64 inside X509Data and
 * X509Certificate elements, and exposes its public key and a one-element certificate array.
 */
package com.garnetor.xml.security;

import com.garnetor.security.util.CertUtil;
import com.garnetor.wasp.Constants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.garnetor.util.Base64;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.security.CertificateContent;
import org.garnetor.xml.security.KeyContent;
import org.garnetor.xml.security.SignatureException;

/**
 *
 * X509CertificateContent.
 */
public class X509CertificateContent extends KeyContent implements TokenizerProcessor, CertificateContent{
      
      /**
       * Stays null until one of the construct methods or a parsed X509Certificate child sets it.
       */
      private X509Certificate certificate = null;
      
      /** Constructor. */
      public X509CertificateContent(){
            // qname comes from KeyContent and identifies this content type.
            qname = X509CERTIFICATE_KEYCONTENT;
      }
      
      public void construct(Tokenizer tokenizedKeyContent) throws SignatureException{
            try{
                  TokenizerUtil.constructChildrenElements(this, tokenizedKeyContent);
            } catch(Exception e){
                  throw new SignatureException("Error creating X509Certificate. " + (e.getMessage() ==  null ? "" : e.getMessage()), e);
            }
      }
      
      /**
       * Returns a new, empty instance each time, so callers can fill one per parsed element.
       */
      public KeyContent newInstance(){
            return new X509CertificateContent();
      }
      
      public void construct(Object keyData) throws SignatureException{
            // Accepts only an X509Certificate instance; anything else, including null, is
            // rejected.
            if (!(keyData instanceof X509Certificate)) throw new SignatureException("The given keyData is not instanceof X509Certificate.");
            certificate = (X509Certificate)keyData;
      }
      
      public boolean constructElement(Tokenizer tk) throws SignatureException{
            try{
                  String elemName = tk.getLocalName();
                  if (elemName.equals("X509Certificate")){
                        tk.next();
                        // next moves onto the element's text, which is Base64-decoded and parsed
                        // by the X.509 CertificateFactory, and the final next lands on the end tag
                        // as the handler contract requires.
                        String certString = tk.readContent();
                        InputStream in = new ByteArrayInputStream(Base64.decode(certString.getBytes(Constants.UTF_8)));
                        certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
                        in.close();
                        tk.next();
                        
                        if (contentData != null){
                              String noCheck = (String) contentData.get("NO_CHECK_TRUSTED_CERTIFICATE");
                              // When contentData maps this key to the exact string "true", the
                              // trust check below is skipped and the element still counts as
                              // processed.
                              if (noCheck != null && noCheck.equals("true")) return true;
                        }
                        
                        // Check the certificate if it is trusted.
                        if (!CertUtil.IsCertTrusted(certificate)) throw new SignatureException("Certificate is not trusted.");
                        
                        return true;
                  }
                  return false;
            } catch(Exception e){
                  throw new SignatureException("Error creating SignatureCertificate. " + (e.getMessage() ==  null ? "" : e.getMessage()), e);
            }
      }
      
      
      
      public String toCanonicalXMLString(String signaturePrefix) throws SignatureException{
            try{
                  byte[] encoded = certificate.getEncoded();
                  
                  String encodedBase64 = new String(Base64.encode(encoded, false), Constants.UTF_8);
                  StringBuffer sb = new StringBuffer();
                  String startTag = "";
                  String endTag = "";
                  // With prefix "ds" the output is <ds:X509Data>, a newline, <ds:X509Certificate>,
                  // the Base64 text, </ds:X509Certificate>, a newline, then </ds:X509Data>.
                  if(!signaturePrefix.equals("")){
                        startTag = "<" + signaturePrefix + ":";
                        endTag = "</" + signaturePrefix + ":";
                  } else {
                        startTag = "<";
                        endTag = "</";
                  }
                  sb.append(startTag).append("X509Data>\n");
                  sb.append(startTag).append("X509Certificate>");
                  sb.append(encodedBase64);
                  sb.append(endTag).append("X509Certificate>\n");
                  sb.append(endTag).append("X509Data>");
                  return sb.toString();
            } catch(Exception e){
                  throw new SignatureException("Error creating KeyInfo. " + (e.getMessage() ==  null ? "" : e.getMessage()), e);
            }
      }
      
      
      /**
       *
       *  @return Returns a puplickey.
       */
      public PublicKey getPublicKey() throws SignatureException{
            return certificate.getPublicKey();
      }
      
      public Certificate[] getCertificates(){
            // Always a single-element array holding the current certificate.
            return new Certificate[]{certificate};
      }
      
}
