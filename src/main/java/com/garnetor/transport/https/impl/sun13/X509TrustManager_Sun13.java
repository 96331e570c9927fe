/*
 * Adapts an X509TrustManagerBase to com.sun.net.ssl.X509TrustManager by forwarding each trust
 * check and the accepted-issuer list unchanged, so every trust decision rests with the wrapped
 * base.
 */
package com.garnetor.transport.https.impl.sun13;

import com.garnetor.transport.https.impl.X509TrustManagerBase;

public class X509TrustManager_Sun13 implements com.sun.net.ssl.X509TrustManager {
  
  X509TrustManagerBase base;


  public X509TrustManager_Sun13(X509TrustManagerBase base){
    this.base=base;
  }
  public boolean isClientTrusted(java.security.cert.X509Certificate[] x509Certificates) {
    return base.isClientTrusted(x509Certificates);
  }

  public boolean isServerTrusted(java.security.cert.X509Certificate[] x509Certificates) {
    return base.isServerTrusted(x509Certificates);
  }

  public java.security.cert.X509Certificate[] getAcceptedIssuers() {
    return base.getAcceptedIssuers();
  }

}
