/*
 * Builds client and server SSL socket factories by pairing this package's key and trust managers
 * with a JSSE provider chosen once, when the class loads. initProvider tries the Java 1.4 provider
 * first and the Sun 1.3 one second. If both checks throw, provider stays null and every factory
 * call then fails in checkProviderExist with errorMessage. The server path acquires credentials
 * from an alias and password, while the client key manager fetches its own credentials. The peer
 * helpers read the certificates of an established SSL session, and getPeerName takes the common
 * name of the first one.
 */
package com.garnetor.transport.https.impl;

import com.garnetor.debug.Category;
import com.garnetor.transport.https.impl.java14.JSSEHelperProvider_Java14;
import com.garnetor.transport.https.impl.sun13.JSSEHelperProvider_Sun13;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateFactory;
import java.util.StringTokenizer;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.garnetor.security.Credentials;
import org.garnetor.wasp.WaspSecurity;

public
class JSSEHelper
{
  private static final Category log = Category.getCategory(JSSEHelper.class.getName());

  /**
   * Set only by initProvider; null means neither JSSE variant passed its check, and
   * checkProviderExist turns that into an exception.
   */
  private static JSSEHelperProvider provider = null;

  private static String errorMessage = "Unable to create SSL socket factory." +
    " This can be caused by:\n" +

    " Java1.4 - JSSE is not bundled with your JRE or JSSE provider is not" +
    " listed in jre/lib/security/java.security file\n" +

    " Java1.3 - JSSE is not installed in your JVM or its JSSE provider is" +
    " not listed in jre/lib/security/java.security file.";

  /**
   * Runs once at class load, so the provider choice stays fixed for as long as the class is
   * loaded.
   */
  static
  {
    initProvider();
  }

  private static void checkProviderExist()
          throws GeneralSecurityException
  {
    if (provider == null)
    {
      throw new GeneralSecurityException(errorMessage);
    }
  }

  public static SSLServerSocketFactory createSSLServerSocketFactory(String alias,
                                                                    String password)
    throws GeneralSecurityException, ClassNotFoundException, NoSuchProviderException
  {
    checkProviderExist();
    // The credentials are held by the key manager and served to the handshake for every server
    // socket this factory creates.
    Credentials serverCreds = WaspSecurity.acquireServerCredentials(alias, password, "SSL");
    ServerX509KeyManagerBase keyManager = new ServerX509KeyManagerBase(serverCreds);
    X509TrustManagerBase trustManager = new X509TrustManagerBase();
    return provider.createSSLServerSocketFactory(keyManager, trustManager);
  }

  public static SSLSocketFactory createSSLSocketFactory()
          throws GeneralSecurityException, ClassNotFoundException
  {
    checkProviderExist();
    // No credentials are gathered here; the client key manager asks SecurityUtils for them on each
    // lookup.
    ClientX509KeyManagerBase keyManager = new ClientX509KeyManagerBase();
    X509TrustManagerBase trustManager = new X509TrustManagerBase();
    return provider.createSSLSocketFactory(keyManager, trustManager);
  }

  public static String getPeerName(SSLSocket sslSocket) throws SSLException
  {
    // SSLSession.getPeerCertificates throws SSLPeerUnverifiedException, itself an SSLException,
    // when the peer was not authenticated, so that case propagates before the length check.
    java.security.cert.Certificate[] xcerts = sslSocket.getSession().getPeerCertificates();
    if (xcerts.length == 0)
    {
      throw new SSLException("No peer certificates available");
    }
    // Index 0 is the peer's own certificate in the chain order JSSE uses; a subject of
    // "CN=server1, O=Org" yields "server1".
    return getCommonName(((java.security.cert.X509Certificate) xcerts[0]).getSubjectDN().getName());
  }

  public static java.security.cert.X509Certificate[] getPeerCertificates(SSLSocket sslSocket) throws SSLException
  {
    java.security.cert.Certificate[] xcerts = sslSocket.getSession().getPeerCertificates();
    if (xcerts.length == 0)
    {
      return new java.security.cert.X509Certificate[0];
    }

    // Each certificate is re-encoded and parsed again by an X.509 CertificateFactory, so every
    // element of the result is typed X509Certificate.
    java.security.cert.X509Certificate[] ret = new java.security.cert.X509Certificate[xcerts.length];

    try
    {
      for(int i = 0; i < xcerts.length; i++)
      {
        java.security.cert.Certificate xcert = xcerts[i];
        byte[] encoded = xcert.getEncoded();

        CertificateFactory fact = CertificateFactory.getInstance("X.509");
        ret[i] = (java.security.cert.X509Certificate)
                fact.generateCertificate(new ByteArrayInputStream(encoded));
      }
    }
    catch(Exception e)
    {   //it is really exceptional!
      // A failure on any element aborts the whole conversion; no partial array is returned.
      throw new SSLException("Conversion from javax.security.cert.X509Certificate " +
              "to java.security.cert.X509Certificate failed. Root cause:" +
              e.getMessage());
    }

    return ret;
  }

  public static String getCommonName(String x500Name)
    throws SSLException
  {
    // Tokens are trimmed and the first one starting with exactly "CN=" wins, so "O=Org,
    // CN=server1" gives "server1"; the match is case-sensitive and later CN parts are ignored.
    StringTokenizer tknz = new StringTokenizer(x500Name, ",", false);
    String current;
    while (tknz.hasMoreTokens())
    {
      current = tknz.nextToken().trim();
      if (current.startsWith("CN="))
      {
        return current.substring(3);
      }
    }
    // Reached for an empty name or for one with no CN part.
    throw new SSLException("Wrong server certificate, " +
            "CN was not found in its subject!");
  }

  private static void initProvider()
  {
    log.debug("trying Java1.4 JSSE ...");
    try
    {
      // canWork throws when the needed classes or an "SSL" context are missing; the exception is
      // logged at debug level and the next variant is tried.
      JSSEHelperProvider_Java14.canWork();
      provider = new JSSEHelperProvider_Java14();
      log.debug("Java1.4 JSSE available");
      return;
    }
    catch(Exception e)
    {
      log.debug("Java1.4 JSSE unavailable", e);
    }

    try
    {
      // Reached only if the Java 1.4 check or construction threw.
      JSSEHelperProvider_Sun13.canWork();
      provider = new JSSEHelperProvider_Sun13();
      log.debug("Sun1.3 JSSE available");
      return;
    }
    catch(Exception e)
    {
      log.debug("Sun1.3 JSSE unavailable", e);
    }

    //log error to indicate that failure to get SSL stuff will happen soon ...
    log.error(errorMessage);

    // Leaves provider null so that later factory calls fail at once with errorMessage.
    provider = null;
  }

}
