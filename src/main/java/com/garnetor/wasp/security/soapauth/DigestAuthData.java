package com.garnetor.wasp.security.soapauth;

public class DigestAuthData
	extends com.garnetor.wasp.security.soapauth.AuthData
{
	public static final byte UNKNOWN_ACTION = -1;
	public static final byte SEND_INITCHANLLENGE_ACTION = 1;
	public static final byte REC_NEXTCHANLLENGE_ACTION = 2;
	public static final byte SEND_CLIENTAUTH_ACTION = 3;
	public static final byte SEND_NEXTCHANLLENGE_ACTION = 4;

	/** next action to perform in auth process */
	private byte nextAction = UNKNOWN_ACTION;
	/** user name */
	private String userId = "";
	/** digest algorithm name */
	private String digestAlgorithm = "";
	/** client realm */
	private String clientRealm = "";
	/** generate client nonce */
	private boolean generateClientNonce = false;


	public DigestAuthData() {
		// digest authentication type
		authType = DIGEST_AUTH_TYPE;
	}

	/**
	 * Returns the next action to be perfomed in digest authentication
	 * process
	 * @return byte one of UNKNOWN_ACTION, SEND_INITCHANLLENGE_ACTION, 
	 *	       REC_NEXTCHANLLENGE_ACTION, SEND_CLIENTAUTH_ACTION 
	 *	       or SEND_NEXTCHANLLENGE_ACTION 
	 */
	public byte getNextAction() {
		return nextAction;
	}

	/**
	 * Sets next action to be performed in digest authentication process
	 * @param actionId one of UNKNOWN_ACTION, SEND_INITCHANLLENGE_ACTION, 
	 *	       REC_NEXTCHANLLENGE_ACTION, SEND_CLIENTAUTH_ACTION 
	 *	       or SEND_NEXTCHANLLENGE_ACTION 
	 */
	public void setNextAction(byte actionId) {
		nextAction = actionId;
	}

	/**
	 * Returns the user name
	 * @return user name
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * Sets user name.
	 * @param newUserName new user name
	 */
	public void setUserId(String newUserName) {
		userId = newUserName;
	}


	/**
	 * returns the name of the digest algorithm to be used (digest client response)
	 * @return name of digest algorithm
	 */
	public String getDigestAlgorithm() {
		return digestAlgorithm;
	}

	/**
	 * Sets the name of digest algorithm to be used in digest client response
	 * @param newName name of digest algorithm
	 */
	public void setDigestAlgorithm(String newName) {
		digestAlgorithm = newName;
	}

	/**
	 * Returns true if client nonce should be generated automatically.
	 * @return true if client nonce should be generated automatically
	 */
	public boolean getGenerateClientNonce() {
		return generateClientNonce;
	}

	/**
	 * Indicates whether or not client nonce should be generated automatically.
	 * @param	generate	if true client nonce will be automatically generated
	 */
	public void setGenerateClientNonce(boolean generate) {
		generateClientNonce = generate;
	}

	/**
	 * Returns client realm.
	 * @return client realm (defaults to empty)
	 */
	public String getClientRealm() {
		return clientRealm;
	}

	/**
	 * Sets the client realm.
	 * @param newClientRealm client realm
	 */
	public void setClientRealm(String newClientRealm) {
		clientRealm = newClientRealm;
	}


}
