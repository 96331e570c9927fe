/*
 * Turns the boolean trust checks of X509TrustManagerBase into the exceptions that
 * javax.net.ssl.X509TrustManager expects, so a false result aborts the handshake. The authType
 * argument is ignored; client and server chains are judged by the same base check and differ only
 * in the message.
 */
package com.garnetor.transport.https.impl.java14;

import com.garnetor.transport.https.impl.X509TrustManagerBase;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public
class X509TrustManager_Java14 implements X509TrustManager
{
  private X509TrustManagerBase base;

  public X509TrustManager_Java14(X509TrustManagerBase base)
  {
    this.base = base;
  }

  /**
   * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String)
   */
  public void checkClientTrusted(X509Certificate[] x509Certificates, String authType)
    throws CertificateException
  {
    boolean trusted = base.isClientTrusted(x509Certificates);
    if (!trusted)
    {
      // The message names the subject of the first chain element, which is the peer's own
      // certificate.
      throw new CertificateException("Client certificate '"
        + x509Certificates[0].getSubjectDN() + "' is not trusted!");
    }
  }

  /**
   * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
   */
  public void checkServerTrusted(X509Certificate[] x509Certificates, String authType)
    throws CertificateException
  {
    boolean trusted = base.isServerTrusted(x509Certificates);
    if (!trusted)
    {
      throw new CertificateException("Server certificate '"
        + x509Certificates[0].getSubjectDN() + "' is not trusted!");
    }
  }

  /**
   * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
   */
  public X509Certificate[] getAcceptedIssuers()
  {
    // Delegates directly, so a store failure surfaces as the base's RuntimeWrappedException.
    return base.getAcceptedIssuers();
  }
}
