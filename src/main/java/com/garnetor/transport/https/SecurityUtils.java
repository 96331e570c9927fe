package com.garnetor.transport.https;

import com.garnetor.security.spkm.GSSCredentialImpl;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;

import org.garnetor.security.Credentials;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.ServiceClientContext;

public class SecurityUtils {

	/**
	 * Gets all SSL client credentials and then look over them and find if
	 * there is some <code>Credentials</code> for SSL.
	 *
	 * @return <code>Credentials</code> for SSL or null if there is no such.
	 */
	public static Credentials getSSLClientCredentials()
	{
		Credentials[] creds = null;
		ServiceClientContext serviceClientContext = Current.getServiceClientContext();
		if ( serviceClientContext != null )
		{
			Map map = serviceClientContext.getContextData();
			creds = ( Credentials[] )map.get( "Stub.credentials" );
			if ( creds != null && creds.length > 0 )
			{
				for ( int i = 0; i < creds.length; i++ )
				if ( creds[i] != null && creds[i].getProviderName().equals( "SSL" ) )
				{
					return creds[i];
				}
			}
		}

		org.garnetor.security.client.Current current = org.garnetor.security.client.Current.getInstance();
		creds = current.getCredentials();
		if ( creds == null || creds.length == 0 )
		{
			return null;
		}
		for ( int i = 0; i < creds.length; i++ )
		{
			if ( creds[i] != null && creds[i].getProviderName().equals( "SSL" ) )
			{
				return creds[i];
			}
		}

		return null;
	}

	/**
	 * Gets <code>GSSCredentialImpl</code> from the Credentials. These
	 * credentials can be got only from subject.
	 *
	 * @param cred the <code>Credentials</code> to get GSS from.
	 * @return <code>GSSCredentialImpl</code> if there are some present
	 *         in the cred or null if there is not.
	 */
	public static GSSCredentialImpl getGSSCredentials( Credentials cred )
	{
		if ( cred == null )
		{
			return null;
		}
		// GSSCredentialImpl is retrieved only from subject
		Subject subject = cred.getSubject();
		if ( subject == null )
		{
			return null;
		}
		Set privateCredentials = subject.getPrivateCredentials();
		Iterator iterator = privateCredentials.iterator();
		while ( iterator.hasNext() )
		{
			Object credential = iterator.next();
			if ( credential instanceof GSSCredentialImpl )
			{
				return ( GSSCredentialImpl )credential;
			}
		}
		return null;
	}
}
