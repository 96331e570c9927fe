/*
 * Server-side basic authentication. processInput checks the incoming message for a basic
 * credentials header. If the header is present, replyChallenge checks the user name and password
 * against the local user store and returns quietly on a match. If the header is absent or the
 * check fails, sendChallenge adds a challenge header carrying the server realm and throws a SOAP
 * Client fault.
 */
package com.garnetor.wasp.security.soapauth;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.namespace.QName;

import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.pstore.UserStore;
import org.garnetor.wasp.SoapFaultException;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.MultipleHeadersException;

public class ServerBasicAuthentication
{
    public static void processInput(Message message)
    	throws BadPasswordException, TokenizerException, IOException, 
			MessageProcessingException, MultipleHeadersException
    {
		// check whether or not this is first authentication request
		BasicAuthHeaderElement authEl = BasicAuthHeaderElement.getBasicAuthHeaderElement(message);
		// A present header means credentials were supplied. Return right after checking them so
		// that a second challenge is not issued.
		if (authEl != null) {
			replyChallenge(message, authEl);
			return;
		}
		sendChallenge(message);
	}

	/**
	 * Never returns normally. The challenge header is added before the fault is thrown so that the
	 * fault reply carries the realm. The cast assumes the server is configured for basic
	 * authentication.
	 */
	private static void sendChallenge(Message message) 
		throws IOException, TokenizerException, MessageProcessingException
	{
		// get authData and object to generate authentication header element
		BasicAuthData authData = (BasicAuthData) AuthenticationHelper.getServerAuthData();

		BasicChallengeHeaderElement chall = new BasicChallengeHeaderElement(authData.getRealm());
		message.addHeader(chall.getTokenizer());
		QName	code = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Client");
		String	str = "Authentication failed: missing, malformed, or invalid credentials";
		throw new SoapFaultException(code, null, str, null, null, null);
	}

	private static void replyChallenge(Message message, BasicAuthHeaderElement authEl)
		throws BadPasswordException, TokenizerException, IOException, MessageProcessingException
	{
		// use local user store (properties)
		PStore pstore = PStore.getInstance(null);
		UserStore usrStore = pstore.getUserStore();
		// The password goes in as a single-entry map under the key "password", and the user
		// store's hasUser decides whether it matches.
		HashMap prop = new HashMap(1);
		prop.put("password", authEl.getPassword());
		if(usrStore.hasUser(authEl.getUserName(), prop)) {
			return;
		}
		// Wrong credentials get the same challenge and fault as missing ones.
		sendChallenge(message);
	}
}
