/*
 * Lets JSSEHelper build SSL server and client socket factories without depending on one JSSE
 * variant; each implementation wraps the shared key and trust managers in its own platform types.
 */
package com.garnetor.transport.https.impl;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public
interface JSSEHelperProvider
{
  SSLServerSocketFactory createSSLServerSocketFactory(
          ServerX509KeyManagerBase keyManager,
          X509TrustManagerBase trustManager)
          throws GeneralSecurityException, ClassNotFoundException;

  SSLSocketFactory createSSLSocketFactory(
          ClientX509KeyManagerBase keyManager,
          X509TrustManagerBase trustManager)
          throws GeneralSecurityException, ClassNotFoundException;

}
