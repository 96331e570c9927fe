/*
 * Builds SSL server and client socket factories on the com.sun.net.ssl API by wrapping the
 * project's key and trust manager bases in the adapter classes X509KeyManager_Sun13 and
 * X509TrustManager_Sun13. canWork checks that the needed classes load and that an "SSL" context
 * can be obtained, and registers a provider if it cannot. Each factory method then builds its own
 * context with one key manager, one trust manager and a new SecureRandom.
 */
package com.garnetor.transport.https.impl.sun13;

import com.garnetor.transport.https.impl.ClientX509KeyManagerBase;
import com.garnetor.transport.https.impl.ServerX509KeyManagerBase;
import com.garnetor.transport.https.impl.X509TrustManagerBase;
import com.sun.net.ssl.SSLContext;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class JSSEHelperProvider_Sun13 implements com.garnetor.transport.https
   .impl.JSSEHelperProvider{
  
  /**
   * When a class is missing, Class.forName throws ClassNotFoundException out of this method, so a
   * caller can treat any exception as a sign that this provider cannot be used.
   */
  public static void canWork() throws Exception {
    // make sure we can load needed classes
    Class.forName("com.sun.net.ssl.X509KeyManager");
    Class.forName("com.sun.net.ssl.TrustManager");
    Class.forName("com.sun.net.ssl.SSLContext");
    try {
      // The returned context is thrown away; the call only tests whether an "SSL" implementation
      // is registered.
      SSLContext.getInstance("SSL");
    } catch (NoSuchAlgorithmException e) {
      // If we cant find the default provider Register Sun 13 provider
      Security.addProvider (new com.sun.net.ssl.internal.ssl.Provider());
    }
  }


  public SSLServerSocketFactory createSSLServerSocketFactory(
      ServerX509KeyManagerBase serverKeyManager,
	    X509TrustManagerBase trustManager) 
      throws GeneralSecurityException, ClassNotFoundException {
  	com.sun.net.ssl.KeyManager km =
      new X509KeyManager_Sun13(serverKeyManager);

    com.sun.net.ssl.TrustManager tm =
      new X509TrustManager_Sun13 (trustManager);

    // Now create the SSL context
    com.sun.net.ssl.SSLContext sslContext =
      com.sun.net.ssl.SSLContext.getInstance("SSL");
    // A new context is built on every call, so factories from separate calls share no key or trust
    // state.
    sslContext.init (new com.sun.net.ssl.KeyManager[]{km},
		     new com.sun.net.ssl.TrustManager[]{tm},
		     new java.security.SecureRandom());

    return sslContext.getServerSocketFactory();

  }


  /**
   * Follows the same steps as createSSLServerSocketFactory; only the key manager base and the
   * returned factory type differ.
   */
  public SSLSocketFactory createSSLSocketFactory(
      ClientX509KeyManagerBase clientKeyManager,
	    X509TrustManagerBase trustManager) 
      throws GeneralSecurityException, ClassNotFoundException {

    com.sun.net.ssl.KeyManager km =
      new X509KeyManager_Sun13(clientKeyManager);

    com.sun.net.ssl.TrustManager tm =
      new X509TrustManager_Sun13 (trustManager);

    // Now create the SSL context
    com.sun.net.ssl.SSLContext sslContext =
      com.sun.net.ssl.SSLContext.getInstance("SSL");
    sslContext.init (new com.sun.net.ssl.KeyManager[]{km},
		     new com.sun.net.ssl.TrustManager[]{tm},
		     new java.security.SecureRandom());

    return sslContext.getSocketFactory();
  }

}
