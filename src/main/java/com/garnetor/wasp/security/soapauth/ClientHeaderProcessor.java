/*
 * Client-side authentication for SOAP messages. On every call it looks up the client
 * authentication settings and sends the message to the digest or basic client handler that matches
 * the configured type. When there are no settings, or the type is none, the message passes through
 * unchanged. Any exception that is not a HeaderProcessingException is wrapped in one, with the
 * cause's message appended. Output faults are rejected.
 */
package com.garnetor.wasp.security.soapauth;

import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.header.HeaderProcessingException;
import org.garnetor.xmlrpc.header.HeaderProcessor;

/**
 * Implementation of the <tt>HeaderProcessor</tt> interface, which implements
 * client-side authentication.
 * Relies on <code>ClientBasicAuthentication</code> and
 * <code>ClientDigestAuthentication</code>.
 * Auth types: 0 = digest, 1 = basic, 2 = none.
 */
public class ClientHeaderProcessor
	implements HeaderProcessor
{
	public ClientHeaderProcessor() {
	}

	/**
	 * On input only the digest type is dispatched, so a basic setting returns without doing
	 * anything.
	 */
	public void processInput(Message message)  throws HeaderProcessingException {
		AuthData authData = AuthenticationHelper.getClientAuthData(null);

		if (authData == null || authData.getAuthType() == AuthData.NONE_AUTH_TYPE) {
			return;
		}
		else if(authData.getAuthType() == AuthData.DIGEST_AUTH_TYPE) {
			ClientDigestAuthentication.processInput(message);
		}
	}

	public void processOutput(Message message) throws HeaderProcessingException {
		AuthData authData = AuthenticationHelper.getClientAuthData(null);

		if (authData == null || authData.getAuthType() == AuthData.NONE_AUTH_TYPE) {
			return;
		}
		// HeaderProcessingException is rethrown as is, and any other exception is converted so the
		// method keeps its declared throws. When the cause's message is null, only the fixed
		// prefix is used.
		try {
			if (authData.getAuthType() == AuthData.DIGEST_AUTH_TYPE) {
				ClientDigestAuthentication.processOutput(message);
			}
			else	if (authData.getAuthType() == AuthData.BASIC_AUTH_TYPE) {
				ClientBasicAuthentication.processOutput(message);
			}
	
		} 
		catch (HeaderProcessingException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new HeaderProcessingException("Error processing authentication. "+(ex.getMessage()!=null?ex.getMessage():""));
		}
	}

	public void processInputFault(Message message) throws HeaderProcessingException
	{
		// The lookup sits outside the try, so an exception it throws is not wrapped into a
		// HeaderProcessingException.
		AuthData authData = AuthenticationHelper.getClientAuthData(null);
		try {
			if (authData == null || authData.getAuthType() == AuthData.NONE_AUTH_TYPE) {
				return;
			}
			if (authData.getAuthType() == AuthData.DIGEST_AUTH_TYPE) {
				ClientDigestAuthentication.processInputFault(message);
			}
			else if (authData.getAuthType() == AuthData.BASIC_AUTH_TYPE) {
					ClientBasicAuthentication.processInputFault(message);
			}
		} 
		catch (HeaderProcessingException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new HeaderProcessingException("Error when creating basic authentication header. "+(ex.getMessage()!=null?ex.getMessage():""));
		}
	}

	public void processOutputFault(Message message) throws HeaderProcessingException
	{
		// A client never sends a fault through this processor, so this direction always fails with
		// the same error.
		throw new HeaderProcessingException("invalid direction");
	}
}
