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
		AuthData authData = AuthenticationHelper.getServerAuthData();
		
		if (authData.getAuthType() == 2) {
			return;
		}
		else {
			try {
				if(authData.getAuthType() == 0) {
					ServerDigestAuthentication.processInput(message);
				}
				else if(authData.getAuthType() == 1) {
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
			if(authData.getAuthType() == 2) {
				return;
			}
			if(authData.getAuthType() == 0) {
				ServerDigestAuthentication.processOutput(message);
			}
			else if(authData.getAuthType() == 1) {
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
		throw new HeaderProcessingException("invalid direction");
	}

	public void processOutputFault(Message message) throws HeaderProcessingException {
		throw new HeaderProcessingException("invalid direction");
	}
}
