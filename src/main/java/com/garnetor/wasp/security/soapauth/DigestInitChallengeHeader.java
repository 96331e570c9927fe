package com.garnetor.wasp.security.soapauth;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.XMLWriterReader;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.MultipleHeadersException;
import org.garnetor.xmlrpc.header.HeaderHelper;

/**
 * Header element used for initialization of digest authentication scheme.
 * If this header element is contained in the first request, it indicates
 * the client wants to apply digest authentication scheme. 
 *
 */
public class DigestInitChallengeHeader
extends AuthHeaderElement
{

	/** user name */
	protected String userId="";

	/** realm */
	protected String realm="";

	/** digest algorithm */
	protected String digestAlgorithm = "";

	/** client nonce */
	protected String clientNonce = "";

	/**
	 * Initialize the header
	 * @param newUserName user id
	 * @param newRealm realm for which the id and secret are valid
	 * @param newDigestAlgorithm name of digest algorithm (e.g. MD5)
	 * @param newClientNonce	nonce proposal (or empty if no nonce proposal)
	 * @param generateClientNonce	if true create random nonce and ignore newClientNonce
	 */
	public DigestInitChallengeHeader(String newUserName, String newRealm, String newDigestAlgorithm, String newClientNonce, boolean generateClientNonce) {
		userId = newUserName;
		realm = newRealm;
		clientNonce = newClientNonce;
		digestAlgorithm = newDigestAlgorithm;
		// digest init challenge type
		authType = DIGESTINITCHALLENGE_HEADER;

		if(generateClientNonce) {
			// generate nonce from random data
			clientNonce = genNonce();
		}

	}

	/**
	 * Returns user id
	 * @return user id
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * Returns realm
	 * @return realm attached to this user
	 */
	public String getRealm() {
		return realm;
	}

	/**
	 * Returns the name of digest algorithm
	 * @return digest algorithm name
	 */
	public String getDigestAlgorithm() {
		return digestAlgorithm;
	}

	/**
	 * Returns client nonce
	 * @return client nonce proposal or empty (if none)
	 */
	public String getClientNonce() {
		return clientNonce;
	}

	/**
	 * Returns tokenizer for this authentication step. 
	 * Tokenizer always contains whole SOAP header element, e.g.
	 * <pre>
	 * UserId = Joe
	 * Realm = SecretRealm
	 * ClientNonce = 7124763152 (optional element)
	 * </pre>
	 * @return tokenizer (new instance is always created)
	 */
	public Tokenizer getTokenizer() 
		throws IOException, TokenizerException
	{
		HeaderHelper hlpr = HeaderHelper.getInstance();
		Tokenizer tkz = hlpr.createWriterTokenizer();
		XMLWriterReader xmlWrt = (XMLWriterReader) tkz;

		xmlWrt.enter("http://soap-authentication.org/basic/2001/10/", "InitChallenge");
		xmlWrt.writeAttribute("http://schemas.xmlsoap.org/soap/envelope/", "mustUnderstand", "1");
		if(digestAlgorithm!=null && digestAlgorithm.length()>0) {
			xmlWrt.writeAttribute(null, "digest", digestAlgorithm);
		}
		xmlWrt.enter(null, "UserId");
		xmlWrt.writeContent(userId);
		xmlWrt.leave();
		xmlWrt.enter(null, "Realm");
		xmlWrt.writeContent(realm);
		xmlWrt.leave();
		if(clientNonce!=null && clientNonce.length()>0) {
			xmlWrt.enter(null, "ClientNonce");
			xmlWrt.writeContent(clientNonce);
			xmlWrt.leave();
		}
		xmlWrt.leave();
		xmlWrt.next();

		return tkz;
	}
	
	/**
	 * Parses input message for digest authentication initialization.
	 * Returns header element describing initialization challenge 
	 * or null if message does not contain init challenge element.
	 * The element is identified by schema namespace
	 * <pre>"http://soap-authentication.org/basic/2001/10/"</pre>
	 * and local name <b>InitChallenge</b>.
	 * @param msg	message to be searched
	 * @return digest init challenge header element or null
	 * @exception MultipleHeadersException if message contains multiple challenge headers
	 */
	public static DigestInitChallengeHeader getDigestInitChallengeHeader(Message msg) 
		throws MultipleHeadersException, TokenizerException, IOException
	{
		Tokenizer tkz = msg.getHeader(new QName("http://soap-authentication.org/basic/2001/10/", "InitChallenge"));
		if (tkz == null) {
			return null;
		}

		Token tk = new Token();
		//<InitChallenge>
		tkz.readToken(tk);
		String digestAlgorithm = tk.getAttributeValue(null, "digest");
		tkz.next();
		tkz.next();
		//<UserId>joe</UserId>
		String userId = tkz.readContent();
		tkz.next();
		tkz.next();
		tkz.next();
		//<Realm>joe</Realm>
		String realm = tkz.readContent();
		tkz.next();
		tkz.next();

		String clientNonce = "";
		//<ClientNonce>...</ClientNonce>, state 2 is a start element
		if(tkz.currentState() == 2
			&& tkz.getLocalName().equals("ClientNonce")) 
		{
			//<ClientNonce>aslxj2l2j1sklf</ClientNonce>
			tkz.next();
			clientNonce = tkz.readContent();
		}

		return new DigestInitChallengeHeader(userId, realm, digestAlgorithm, clientNonce, false);
	}
}
