package com.garnetor.transport.https;

import com.garnetor.security.util.CertUtil;
import com.sun.net.ssl.X509TrustManager;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.garnetor.security.pstore.AliasEntry;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.PStore;
import org.garnetor.util.RuntimeWrappedException;

public class X509TrustManagerImpl implements X509TrustManager {

	String pstorePassword = "";

	/**
	 * Gets the X509 certificates from the certificate chains of the entries
	 * of type 2 in the protected store.
	 *
	 * @return List of <code>X509Certificate</code>
	 */
	public X509Certificate[] getAcceptedIssuers() {
		try {
			PStore pstore = PStore.getInstance( pstorePassword );
			KeyStore keyStore = pstore.getKeyStore();
			AliasEntry[] entries = keyStore.getAliasEntries();
			if ( entries == null || entries.length == 0 )
			{
				return new X509Certificate[0];
			}
			ArrayList retval = new ArrayList( entries.length );
			for ( int i = 0; i < entries.length; i++ )
			{
				AliasEntry entry = entries[i];
				if ( entry.getEntryType() == AliasEntry.CERTIFICATE_ENTRY )
				{
					Certificate[] certs = keyStore.getCertificateChain( entry.getAlias() );
					
					for ( int j = 0; j < certs.length; j++ )
					{
						if ( certs[j]  instanceof X509Certificate )
						{
							retval.add( certs[j] );
						}
					}	 	 
				}
			}

			return ( X509Certificate[] )retval.toArray( new X509Certificate[ 0 ] );
		} catch ( Exception e ) {
			throw new RuntimeWrappedException( "getAcceptedIssuers error. " +
					( e.getMessage() != null?e.getMessage():"" ), e );
		}
	}

	/**
	 * Checks if the certificate chain given as parameter is accepted for client
	 * authentication.
	 *
	 * @param chain certificte chain
	 * @return true if the chain is acceptable
	 */
	public boolean isClientTrusted( X509Certificate[] chain )
	{
		return CertUtil.IsCertChainTrusted( chain );
	}

	/**
	 * Checks if the certificate chain given as parameter is accepted for
	 * server authentication.
	 *
	 * @param chain certificte chain
	 * @return true if the chain is acceptable
	 */
	public boolean isServerTrusted( X509Certificate[] chain )
	{
		return CertUtil.IsCertChainTrusted( chain );
	}
}
