package org.ixretia.wasp.security.ws;

import org.ixretia.wasp.security.ws.conf.MessageConf;
import org.ixretia.wasp.security.ws.conf.SecurityTokenConf;

/**
 * This is the template for SecurityToken that references other SecurityToken
 * with KeyIdentifier( SecurityTokenReference ).
 * Note that signature creating requires two SecurityToken's instances - one of them
 * might be used in signature creating as a key and other in KeyInfo to refer to
 * this key.
 *
 */
public class KeyIdentifiedToken extends SecurityToken {

	/**
	 * The wrapped token. Every hint, configuration and id call delegates to it, so both objects
	 * share one id.
	 */
	protected SecurityToken securityToken;

	public KeyIdentifiedToken(SecurityToken securityToken){
		super();
		this.securityToken = securityToken;
	}

	/**
	 * Returns the configuration of the referenced security token.
	 */
	protected SecurityTokenConf getSecurityTokenConf(MessageConf messageConf){
		// The configuration comes entirely from the wrapped token, and this wrapper adds nothing
		// to it.
		return securityToken.getSecurityTokenConf(messageConf);
	}

	/**
	 * @return the identifier of signature method used in signature creation,
	 * that can be used in SignatureCreation.
	 */
	protected String getSignatureMethodHint(){
		return securityToken.getSignatureMethodHint();
	}

	/**
	 * @return the identifier of encryption method,
	 * that can be used in XML Encryption creation. Returns null, if the particular
	 * token is not suitable for encryption.
	 */
	protected String getEncryptionMethodHint(){
		return securityToken.getEncryptionMethodHint();
	}

	/**
	 * @return the identifier of key encryption method,
	 * or null if doesn't have any ( like Username (Symmetric key), X509 (Certificate -wraped Public key)),
	 * when the returned key must be encrypted, and the token is suitable for XML Encryption creation.
	 */
	protected String getKeyEncryptionMethodHint() {
		return securityToken.getKeyEncryptionMethodHint();
	}

	/**
	 * @return STM_KEYIDENTIFIER, as the referenced token is always referred to by key identifier.
	 */
	protected String getTokenReferenceModeHint(SecurityElement securityElement) {
		// Ignores the element and always refers by key identifier, whatever mode the wrapped token
		// would choose.
		return Constants.STM_KEYIDENTIFIER;
	}

	/**
	 * @return id which should be forced for the token, or null, if generated one will be used.
	 */
	protected String getIdForced(){
		return securityToken.getIdForced();
	}

	/**
	 * @return internal ID of the token
	 */
	protected String getId(){
		return securityToken.getId();
	}

	public void setId(String id) {
		// Changes the wrapped token's id, so the wrapped token and any element referring to it see
		// the new value.
		securityToken.setId(id);
	}

}
