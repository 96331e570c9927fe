package com.garnetor.transport.https.impl;

import com.garnetor.debug.Category;

import java.security.Principal;

import org.garnetor.security.Credentials;

/**
 * Server-side key manager: a single credential fixed at construction, answering only server alias
 * lookups.
 */
public
class ServerX509KeyManagerBase extends X509KeyManagerBase
{
  private static final Category log = Category.getCategory(ServerX509KeyManagerBase.class.getName());

  /** The server credentials */
  private Credentials serverCreds = null;

  /**
   * A null credential is accepted. Every alias, key and chain lookup then yields null.
   */
  public ServerX509KeyManagerBase(Credentials serverCreds)
  {
    this.serverCreds = serverCreds;
  }

  /** Server does not need clientAlias.
   * @see com.garnetor.transport.https.impl.X509KeyManagerBase#chooseClientAlias(String[], Principal[])
  */
  public String chooseClientAlias(String[] keyType, Principal[] issuers)
  {
    return null;
  }

  /** Server does not need clientAlias.
   * @see com.garnetor.transport.https.impl.X509KeyManagerBase#getClientAliases(String, Principal[])
  */
  public String[] getClientAliases(String keyType, Principal[] issuers)
  {
    return null;
  }

  /**
   * @see com.garnetor.transport.https.impl.X509KeyManagerBase#getCredentials()
  */
  protected Credentials getCredentials()
  {
    return serverCreds;
  }
}
