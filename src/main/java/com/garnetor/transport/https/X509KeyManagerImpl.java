package com.garnetor.transport.https;

import com.garnetor.security.spkm.GSSCredentialImpl;
import com.sun.net.ssl.X509KeyManager;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.garnetor.security.Credentials;

public abstract class X509KeyManagerImpl implements X509KeyManager {

	/**
	 * Choose an alias in format of name of the credential for
	 * given KeyType and principals
	 *
	 * @param keyType KeyType
	 * @param issuers Array of principals - not used
	 * @return String alias - name of credential, or null if there are
	 *         no credentials or keyType is not acceptable.
	 */
	public String chooseClientAlias(String keyType,
			Principal[] issuers)
	{
		Credentials cred = getCredentials();
		if ( cred == null )
		{
			return null;
		}
		GSSCredentialImpl gssCreds = SecurityUtils.getGSSCredentials( cred );
		if ( gssCreds == null )
		{
			return null;
		}
		// check if the key type is the same as type of the certificate
		String algorithm = gssCreds.getCertificate().getPublicKey().getAlgorithm();
		return ( algorithm.equals( keyType ) )?( ( Principal )cred ).getName():null;
	}

	/**
	 * Choose an alias in format of name of the credential for
	 * given KeyType and principals
	 *
	 * @param keyType KeyType
	 * @param issuers Array of principals - not used
	 * @return String alias - name of credential, or null if there are
	 *         no credentials or keyType is not acceptable.
	 */
	public String chooseServerAlias(String keyType, Principal[] issuers)
	{
		Credentials cred = getCredentials();
		if ( cred == null )
		{
			return null;
		}
		GSSCredentialImpl gssCreds = SecurityUtils.getGSSCredentials( cred );
		if ( gssCreds == null )
		{
			return null;
		}
		// check if the key type is the same as type of the private key
		String algorithm = gssCreds.getKey().getAlgorithm();
		return ( algorithm.equals( keyType ) )?( ( Principal )cred ).getName():null;
	}

	/**
	 * Gets certificate chain assigned to the alias. In our case it can be
	 * <code>Credentials</code> assigned to the alias.
	 *
	 * @param alias the name of the <code>Credentials</code>
	 * @return certificate chain of the given credential
	 */
	public X509Certificate[] getCertificateChain( String alias )
	{
		Credentials cred = getCredentials();
		if ( cred == null || !( ( Principal )cred ).getName().equals( alias ) )
		{
			return null;
		}
		GSSCredentialImpl gss = SecurityUtils.getGSSCredentials( cred );
		if ( gss == null )
		{
			return null;
		}
		return gss.getCertificates();
	}

	/**
	 * Get all suitable aliases for given keyType and issuers
	 *
	 * @param keyType KeyType
	 * @param issuers Array of principals - not used
	 * @return String[] array of aliases - names of credential, or null if
	 *         there are no credentials or keyType is not acceptable.
	 */
	public String[] getClientAliases( String keyType, Principal[] issuers )
	{
		String alias = chooseClientAlias( keyType, issuers );
		return ( alias != null )?new String[] { alias }:null;
	}

	/**
	 * Get all suitable aliases for given keyType and issuers
	 *
	 * @param keyType KeyType
	 * @param issuers Array of principals - not used
	 * @return String[] array of aliases - names of credential, or null if
	 *         there are no credentials or keyType is not acceptable.
	 */
	public String[] getServerAliases( String keyType, Principal[] issuers )
	{
		String alias = chooseServerAlias( keyType, issuers );
		return ( alias != null )?new String[] { alias }:null;
	}

	/**
	 * Get Private key for alias from credentials
	 *
	 * @param alias String - alias of credential
	 * @return Private key of this alias, or null if there is no key
	 */
	public PrivateKey getPrivateKey( String alias )
	{
		Credentials cred = getCredentials();
		if ( cred == null || !( ( Principal )cred ).getName().equals( alias ) )
		{
			return null;
		}
		GSSCredentialImpl gss = SecurityUtils.getGSSCredentials( cred );
		if ( gss == null )
		{
			return null;
		}
		return gss.getKey();
	}

	protected abstract Credentials getCredentials();
}
