/*
 * Server-side authentication for SOAP messages. On input it reads the server authentication
 * settings and hands the message to the digest or basic server authenticator. On output only the
 * digest authenticator runs. A none type skips both directions. Unexpected exceptions are wrapped
 * in a HeaderProcessingException carrying the cause's message, and both fault directions are
 * rejected.
 */
package com.garnetor.wasp.security.soapauth;

import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.header.HeaderProcessingException;
import org.garnetor.xmlrpc.header.HeaderProcessor;

/**
 * Implementation of the server side of authentication in SOAP
 * messages. 
 * Auth types: 0 = digest, 1 = basic, 2 = none.
 */
public class ServerHeaderProcessor
	implements HeaderProcessor
{
	public ServerHeaderProcessor() {
	}

	public void processInput(Message message) throws HeaderProcessingException
	{
		// The settings are used without a null check, so getServerAuthData must return an object
		// here.
		AuthData authData = AuthenticationHelper.getServerAuthData();
		
		if (authData.getAuthType() == AuthData.NONE_AUTH_TYPE) {
			return;
		}
		else {
			try {
				if(authData.getAuthType() == AuthData.DIGEST_AUTH_TYPE) {
					ServerDigestAuthentication.processInput(message);
				}
				else if(authData.getAuthType() == AuthData.BASIC_AUTH_TYPE) {
					ServerBasicAuthentication.processInput(message);
				}
			} catch (HeaderProcessingException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new HeaderProcessingException("Error processing authentication. "+(ex.getMessage()!=null?ex.getMessage():""));
			}
		}
	}

	public void processOutput(Message message) throws HeaderProcessingException {
		AuthData authData = AuthenticationHelper.getServerAuthData();
		try {
			if(authData.getAuthType() == AuthData.NONE_AUTH_TYPE) {
				return;
			}
			// Digest output acts only when its stored next action is to send a next challenge.
			// Basic has no output step.
			if(authData.getAuthType() == AuthData.DIGEST_AUTH_TYPE) {
				ServerDigestAuthentication.processOutput(message);
			}
			else if(authData.getAuthType() == AuthData.BASIC_AUTH_TYPE) {
				// nothing to do this step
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
		// The server does not handle faults in either direction.
		throw new HeaderProcessingException("invalid direction");
	}

	public void processOutputFault(Message message) throws HeaderProcessingException {
		throw new HeaderProcessingException("invalid direction");
	}
}
