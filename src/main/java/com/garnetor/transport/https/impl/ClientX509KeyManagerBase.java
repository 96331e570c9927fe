/*
 * Supplies the SSL client credentials from SecurityUtils to the shared key-manager logic, which
 * uses them for alias, chain and key lookups.
 */
package com.garnetor.transport.https.impl;

import com.garnetor.transport.https.SecurityUtils;

import org.garnetor.security.Credentials;

public class ClientX509KeyManagerBase extends X509KeyManagerBase
{
   /**
   * @see com.garnetor.transport.https.impl.X509KeyManagerBase#getCredentials()
   */
  protected Credentials getCredentials()
  {
    return SecurityUtils.getSSLClientCredentials();
  }
}
