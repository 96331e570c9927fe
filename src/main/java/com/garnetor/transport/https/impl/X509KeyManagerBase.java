/*
 * Holds the key-selection logic shared by the client and server key managers, each of which only
 * supplies getCredentials. Every method reads the credentials afresh and converts them with
 * SecurityUtils.getGSSCredentials. The Principal name of the credentials serves as the only alias,
 * and a null at any stage yields null. Alias choice matches the requested key type against the key
 * algorithm, and getCertificateChain and getPrivateKey return data only for that same alias.
 */
package com.garnetor.transport.https.impl;

import com.garnetor.security.spkm.GSSCredentialImpl;
import com.garnetor.transport.https.SecurityUtils;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.garnetor.security.Credentials;

public
abstract class X509KeyManagerBase
{
  public String chooseClientAlias(String[] keyTypes, Principal[] issuers)
  {
    Credentials cred = getCredentials();
    if (cred == null) return null;

    GSSCredentialImpl gssCreds =
      SecurityUtils.getGSSCredentials(cred);
    if (gssCreds == null) return null;
    
    // Uses the algorithm of the certificate's public key and ignores issuers; keyTypes {"DSA",
    // "RSA"} with an RSA key returns the credential name, and no match returns null.
    String algorithm = gssCreds.getCertificate().getPublicKey().getAlgorithm();
    String ret = null;

    for(int i = 0; i < keyTypes.length; i++)
    {
      if (algorithm.equals(keyTypes[i]))
      {
        // The credentials object is cast to Principal, so any credentials used here must implement
        // it or a ClassCastException follows.
        ret = ((Principal)cred).getName();
        break;
      }
    }
    
    return ret;
  }

  public String chooseServerAlias(String keyType, Principal[] issuers)
  {
    Credentials cred = getCredentials();
    if (cred == null) return null;

    GSSCredentialImpl gssCreds =
      SecurityUtils.getGSSCredentials(cred);
    if (gssCreds == null) return null;

    // The server path compares the private key's algorithm against the single requested type.
    String algorithm = gssCreds.getKey().getAlgorithm();

    String ret;
    if (algorithm.equals(keyType))
    {
      ret = ((Principal)cred).getName();
    }
    else
    {
      ret = null;
    }
    return ret;
  }

  public X509Certificate[] getCertificateChain(String alias)
  {
    Credentials cred = getCredentials();
    // Any alias other than the credential name, including null, gets null instead of this chain.
    if ((cred == null) ||
               !((Principal)cred).getName().equals(alias)) return null;

    GSSCredentialImpl gss =
      SecurityUtils.getGSSCredentials(cred);
    if (gss == null) return null;

    return gss.getCertificates();
  }

  public String[] getClientAliases(String keyType, Principal[] issuers)
  {
    // Wraps the one possible alias in a single-element array, or returns null rather than an empty
    // array.
    String alias = chooseClientAlias(new String[] { keyType }, issuers);
    String[] toRet;
    if (alias != null)
    {
      toRet = new String[1];
      toRet[0] = alias;
    }
    else
    {
      toRet = null;
    }
    return toRet;
  }

  public String[] getServerAliases(String keyType, Principal[] issuers)
  {
    String alias = chooseServerAlias(keyType, issuers);
    String[] toRet;
    if (alias != null)
    {
      toRet = new String[1];
      toRet[0] = alias;
    }
    else
    {
      toRet = null;
    }
    return toRet;
  }

  public PrivateKey getPrivateKey(String alias)
  {
    Credentials cred = getCredentials();
    if ((cred == null) || 
               !((Principal)cred).getName().equals(alias)) return null;

    GSSCredentialImpl gss =
      SecurityUtils.getGSSCredentials(cred);
    if (gss == null) return null;

    return gss.getKey();
  }

  protected abstract Credentials getCredentials();
}
