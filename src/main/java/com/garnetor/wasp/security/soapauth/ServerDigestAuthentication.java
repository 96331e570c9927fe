package com.garnetor.wasp.security.soapauth;

import java.io.IOException;

import org.garnetor.xml.TokenizerException;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MultipleHeadersException;
import org.garnetor.xmlrpc.header.HeaderProcessingException;

public class ServerDigestAuthentication
{
	public static void processInput(Message message)
		throws HeaderProcessingException, IOException, TokenizerException, MultipleHeadersException
	{
		// check whether or not this is first digest authentication request
		DigestInitChallengeHeader dich = DigestInitChallengeHeader.getDigestInitChallengeHeader(message);
		if (dich != null) {
			replyInitChallenge(message, dich);
			return;
		}

		// authentication info header element is not read, so this branch is not taken
		AuthHeaderElement authEl = null;
		if (authEl != null && authEl.getAuthType()==AuthHeaderElement.DIGESTCLIENTAUTH_HEADER ) {
			prepareNextChallenge(message, authEl);
			return;
		}
		sendChallenge(message);
	}

	public static void processOutput(Message message)
		throws HeaderProcessingException
	{
		DigestAuthData authData = (DigestAuthData) AuthenticationHelper.getServerAuthData();

		if(authData.getNextAction()==DigestAuthData.SEND_NEXTCHANLLENGE_ACTION) {
			sendNextChallenge(message);
		}
	}

	private static void sendNextChallenge(Message message) 
	{
		// TODO: send next authentication challenge
	}

	private static void prepareNextChallenge(Message message, AuthHeaderElement authEl) 
	{
		// TODO: prepare challenge for next authentication
	}

	private static void replyInitChallenge(Message message, DigestInitChallengeHeader authEl)
	{
		// TODO: reply initial digest challenge
	}

	private static void sendChallenge(Message message) 
	{
		// TODO: send challenge
	}

}
