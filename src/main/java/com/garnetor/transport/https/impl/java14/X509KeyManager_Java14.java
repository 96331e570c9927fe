/*
 * Adapts the base key manager to javax.net.ssl.X509KeyManager by forwarding each call to the
 * wrapped object. The Socket argument of the choose methods is dropped, so alias choice never
 * depends on the connection. All null handling and alias matching happen in the base class.
 */
package com.garnetor.transport.https.impl.java14;

import com.garnetor.transport.https.impl.X509KeyManagerBase;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

public class X509KeyManager_Java14 implements X509KeyManager
{
  /**
   * Package-private and set once in the constructor; a null base makes every call throw
   * NullPointerException.
   */
  X509KeyManagerBase base;
  
  public X509KeyManager_Java14(X509KeyManagerBase base)
  {
    this.base = base;
  }

  /**
   * @see javax.net.ssl.X509KeyManager#getClientAliases(String, Principal[])
  */
  public String[] getClientAliases(String keyType, Principal[] issuers)
  {
    return base.getClientAliases(keyType, issuers);
  }

  /**
   * @see javax.net.ssl.X509KeyManager#chooseClientAlias(String[], Principal[], Socket)
  */
  public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket)
  {
    // JSSE calls this during the handshake and then fetches the chain and key with the returned
    // alias; null means no client certificate is offered.
    return base.chooseClientAlias(keyTypes, issuers);
  }

  /**
   * @see javax.net.ssl.X509KeyManager#getServerAliases(String, Principal[])
  */
  public String[] getServerAliases(String keyType, Principal[] issuers)
  {
    return base.getServerAliases(keyType, issuers);
  }

  /**
   * @see javax.net.ssl.X509KeyManager#chooseServerAlias(String, Principal[], Socket)
  */
  public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
  {
    // A null result leaves the server without a key of this type for the handshake.
    return base.chooseServerAlias(keyType, issuers);
  }

  /**
   * @see javax.net.ssl.X509KeyManager#getCertificateChain(String)
  */
  public X509Certificate[] getCertificateChain(String alias)
  {
    return base.getCertificateChain(alias);
  }

  /**
   * @see javax.net.ssl.X509KeyManager#getPrivateKey(String)
  */
  public PrivateKey getPrivateKey(String alias)
  {
    return base.getPrivateKey(alias);
  }
}
