/*
 * Adapts an X509KeyManagerBase to the com.sun.net.ssl.X509KeyManager interface, so one key manager
 * base can serve both client and server contexts; every method forwards to the base.
 */
package com.garnetor.transport.https.impl.sun13;

import com.garnetor.transport.https.impl.X509KeyManagerBase;

import java.security.Principal;
import java.security.PrivateKey;

public class X509KeyManager_Sun13 implements com.sun.net.ssl.X509KeyManager {

  X509KeyManagerBase base;

  public X509KeyManager_Sun13(X509KeyManagerBase base){
    this.base = base;
  }

  public String[] getClientAliases(String keyType, Principal[] issuers) {
    return base.getClientAliases(keyType, issuers);
  }
  public String chooseClientAlias(String keyType, Principal[] issuers) {
    // The base takes an array of key types, so the single type from this interface is wrapped as a
    // one-element array, e.g. "RSA" becomes {"RSA"}.
    return base.chooseClientAlias( new String[]{keyType}, issuers);
  }

  public String[] getServerAliases(String keyType, Principal[] issuers) {
    return base.getServerAliases(keyType, issuers);
  }
  public String chooseServerAlias(String keyType, Principal[] issuers) {
    return base.chooseServerAlias(keyType, issuers);
  }

  public java.security.cert.X509Certificate[] getCertificateChain(String
      alias) {
    return base.getCertificateChain(alias);
  }

  public PrivateKey getPrivateKey(String alias) {
    return base.getPrivateKey(alias);
  }

}
