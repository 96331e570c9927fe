package com.garnetor.transport.https.client;

import com.garnetor.transport.https.SecurityUtils;
import com.garnetor.transport.https.X509KeyManagerImpl;

import org.garnetor.security.Credentials;

public class ClientX509KeyManagerImpl extends X509KeyManagerImpl {

	protected Credentials cred = null;

	/**
	 * Gets the SSL credentials of the current client, looking them up
	 * only while none are cached.
	 */
	protected Credentials getCredentials()
	{
		if ( cred == null )
		{
			cred = SecurityUtils.getSSLClientCredentials();
		}
		return cred;
	}
}
