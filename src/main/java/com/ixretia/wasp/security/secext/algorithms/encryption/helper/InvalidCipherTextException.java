/*
 * Checked exception for rejected ciphertext; each constructor passes its message ID, optional
 * message arguments and optional cause straight to the matching XMLSecurityException constructor.
 */
package com.ixretia.wasp.security.secext.algorithms.encryption.helper;

import org.apache.xml.security.exceptions.XMLSecurityException;

public class InvalidCipherTextException extends XMLSecurityException {
	public InvalidCipherTextException() {
	}
	
	public InvalidCipherTextException(String msgID) {
		super(msgID);
	}
	
	public InvalidCipherTextException(String msgID, Object exArgs[]) {
		super(msgID, exArgs);
	}
	
	public InvalidCipherTextException(String msgID, Exception originalException) {
		super(msgID, originalException);
	}
	
	public InvalidCipherTextException(String msgID, Object exArgs[],
			Exception originalException) {
		super(msgID, exArgs, originalException);
	}
}
