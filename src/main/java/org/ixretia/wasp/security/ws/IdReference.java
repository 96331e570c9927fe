package org.ixretia.wasp.security.ws;

/**
 *This class holds Reference data referenced by WS-Security.
 */
public class IdReference extends Reference {

	/**
	 * EncryptedData uses the expression as the encryption target id.
	 */
	public IdReference(String expression) {
		super(expression);
  	}

}
