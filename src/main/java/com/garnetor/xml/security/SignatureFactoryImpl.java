/*
 * Factory whose verifier and creator getters each return a new SignatureImpl, so instance fields
 * set on one object are not seen by another.
 */
package com.garnetor.xml.security;

import org.garnetor.xml.security.SignatureCreator;
import org.garnetor.xml.security.SignatureFactory;
import org.garnetor.xml.security.SignatureVerifier;

public class SignatureFactoryImpl extends SignatureFactory {

	public SignatureVerifier getSignatureVerifier() {
		return new SignatureImpl();		
	}

	public SignatureCreator getSignatureCreator() {
		return new SignatureImpl();
	}

}
