/*
 * Provides the platform-neutral trust decisions that X509TrustManager_Java14 delegates to. Client
 * and server chains are judged by the same CertUtil.IsCertChainTrusted check, so both directions
 * follow one rule. The accepted-issuer list is rebuilt on every call from the certificate entries
 * of the PStore key store.
 */
package com.garnetor.transport.https.impl;

import com.garnetor.security.util.CertUtil;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.garnetor.security.pstore.AliasEntry;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.PStore;
import org.garnetor.util.RuntimeWrappedException;

public
class X509TrustManagerBase
{
  /**
   * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String)
   */
  public boolean isClientTrusted(X509Certificate[] chain)
  {
    return
      (CertUtil.IsCertChainTrusted(chain));
  }

  /**
   * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
   */
  public boolean isServerTrusted(X509Certificate[] chain)
  {
    return CertUtil.IsCertChainTrusted(chain);
  }

  /**
   * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
   */
  public X509Certificate[] getAcceptedIssuers()
  {
    try 
    {
      // Nothing is cached, so each call reflects the current contents of the store.
      KeyStore keyStore =
            PStore.getInstance(null).getKeyStore();

      AliasEntry[] entries = keyStore.getAliasEntries();
      if (entries == null || entries.length == 0)
      {
        // An empty store yields an empty array, not null.
        return new X509Certificate[0];
      }

      ArrayList retval = new ArrayList(entries.length);

      for(int i = 0; i < entries.length; i++)
      {
        AliasEntry entry = entries[i];

        // only entries of type 2 are taken into account
        if (entry.getEntryType() != AliasEntry.CERTIFICATE_ENTRY)
        {
          continue;
        }

        // For each certificate entry the whole chain is added, not only its first certificate;
        // certificates that are not X.509 are skipped.
        Certificate[] certs =
              keyStore.getCertificateChain(entry.getAlias());
        for (int j = 0; j < certs.length; j++)
        {
          if (certs[j] instanceof X509Certificate)
          {
            retval.add(certs[j]);
          }
        }
      }

      return (X509Certificate[]) retval.toArray(new X509Certificate[0]);
    }
    catch (Exception ex)
    {
      // Every failure is rethrown unchecked, because getAcceptedIssuers in X509TrustManager
      // declares no checked exceptions; a null message is replaced by an empty string.
      throw new RuntimeWrappedException(
              "getAcceptedIssuers error. "
              + (ex.getMessage() != null ? ex.getMessage() : ""),
              ex);
    }
  }

}
