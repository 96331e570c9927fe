package com.garnetor.xml.security;

import com.garnetor.security.util.CertUtil;
import com.garnetor.wasp.Constants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.security.SignatureException;

/**
 * BinaryLicense helper class. Currently it supports the X.509 v3 license type only.
 *
 * @audience public
 * @exclude_diagram
 */

public class BinaryLicense {

  private X509Certificate certificate = null;
  Map contentData = null;

  /**
   * Reads one BinaryLicense element and builds its X.509 certificate. Only valueType wslic:x509v3
   * is accepted. A missing or other valueType, or an untrusted certificate, ends in
   * SignatureException.
   */
  public BinaryLicense(Tokenizer tokenizer, Map contentData) throws SignatureException {

    try {
      Token token = new Token();
      tokenizer.readToken(token);

      final String valueType = token.getAttributeValue("http://schemas.xmlsoap.org/ws/2001/10/license", "valueType");
      if (valueType == null) {
        throw new SignatureException("ValueType of the BinaryLicense is unknown");
      }
      if (valueType.equals("wslic:x509v3")) {   // only this type is implemented now
        // read content
        tokenizer.next();
        final String content = tokenizer.readContent();

        final StringBuffer wrappedContent = new StringBuffer();
        // The element text is bare base64, so PEM header and footer lines are added before parsing
        // it with CertificateFactory.
        wrappedContent.append("-----BEGIN CERTIFICATE-----\n").append(content).append("\n-----END CERTIFICATE-----\n");

        InputStream stream = new ByteArrayInputStream(wrappedContent.toString().getBytes(Constants.UTF_8));
        certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(stream);
      } else {
        throw new SignatureException("This type of BinaryLicense is not implemented.");
      }
      tokenizer.next();

      this.contentData = contentData;
      if (this.contentData != null) {
        // The trust check is skipped only when contentData maps NO_CHECK_TRUSTED_CERTIFICATE to
        // the exact string "true". Any other value still checks.
        String checkCert = (String) contentData.get("NO_CHECK_TRUSTED_CERTIFICATE");
        if (checkCert != null && checkCert.equals("true")) {
          return;
        }
      }

      boolean ret = CertUtil.IsCertTrusted(certificate);
      if (!ret)
        throw new SignatureException("Certificate is not trusted.");

    }
    catch (Exception e) {
      // The SignatureExceptions thrown above are also rewrapped here, so every message gets this
      // prefix.
      throw new SignatureException(
          "Error creating BinaryLicense. " +
          ((e.getMessage() != null) ? e.getMessage() : ""),
          e
      );
    }
  }

  /**
   * Get the public key of the certificate.
   */
  public PublicKey getPublicKey() throws SignatureException {
    return certificate.getPublicKey();
  }

  /**
   * Get X509Certificate chain. The first one is the certificate of the key that created the signature. It is
   * suppossed the chain is trusted.
   *
   */
  public Certificate[] getCertificates() {
    // Always a single-element array holding the parsed certificate.
    return new Certificate[]{certificate};
  }

}
