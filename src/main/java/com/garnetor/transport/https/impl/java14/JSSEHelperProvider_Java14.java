/*
 * Builds socket factories through the standard SSLContext API. Each call wraps the given base
 * managers in the Java 1.4 adapter classes and initialises a fresh "SSL" context with one key
 * manager and one trust manager. canWork is the probe that JSSEHelper runs before constructing
 * this class; it throws if the needed javax.net.ssl classes are missing or no SSL context is
 * available.
 */
package com.garnetor.transport.https.impl.java14;

import com.garnetor.transport.https.impl.ClientX509KeyManagerBase;
import com.garnetor.transport.https.impl.JSSEHelperProvider;
import com.garnetor.transport.https.impl.ServerX509KeyManagerBase;
import com.garnetor.transport.https.impl.X509TrustManagerBase;

import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public
class JSSEHelperProvider_Java14 implements JSSEHelperProvider
{
  public static void canWork()
          throws Exception
  {
    //check that necessary classes are present ...
    Class.forName("javax.net.ssl.X509KeyManager");
    Class.forName("javax.net.ssl.X509TrustManager");
    Class.forName("javax.net.ssl.SSLContext");

    // SSLContext.getInstance throws NoSuchAlgorithmException rather than returning null when no
    // provider supports "SSL", so that exception also reaches JSSEHelper as a failed probe.
    if (SSLContext.getInstance("SSL") == null)
    {
      throw new UnsupportedOperationException("javax.net.ssl.SSLContext.getInstance(\"SSL\") == null");
    }
  }

  public SSLServerSocketFactory createSSLServerSocketFactory(
          ServerX509KeyManagerBase serverKeyManager,
          X509TrustManagerBase trustManager)
          throws GeneralSecurityException, ClassNotFoundException
  {
    KeyManager km = new X509KeyManager_Java14(serverKeyManager);
    TrustManager tm = new X509TrustManager_Java14(trustManager);
    // A new context is created on each call, so factories from separate calls share no session
    // cache.
    SSLContext sslContext = SSLContext.getInstance("SSL");
    // The null SecureRandom makes the context use its default source of randomness.
    sslContext.init(
      new KeyManager[]{km},
      new TrustManager[]{tm},
      null);
    return sslContext.getServerSocketFactory();
  }

  public SSLSocketFactory createSSLSocketFactory(
          ClientX509KeyManagerBase clientKeyManager,
          X509TrustManagerBase trustManager)
          throws GeneralSecurityException, ClassNotFoundException
  {
    // The client factory gets the same setup as the server one; only the factory taken from the
    // context differs.
    KeyManager km = new X509KeyManager_Java14(clientKeyManager);
    TrustManager tm = new X509TrustManager_Java14(trustManager);
    SSLContext sslContext = SSLContext.getInstance("SSL");
    sslContext.init(
      new KeyManager[]{km},
      new TrustManager[]{tm},
      null);
    return sslContext.getSocketFactory();
  }
}
