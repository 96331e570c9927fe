/*
 * Maps certificates to private keys in an unsynchronized HashMap using certificate equality;
 * adding a certificate again replaces its key.
 */
package com.ixretia.wasp.security.ws.impl;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

public class CertPrivateKeySubjectWrapper {

	Map cert2Credential = new HashMap();
	
	public PrivateKey getCredential(Certificate cert) {
		// Returns null for unregistered certificates.
		return (PrivateKey)cert2Credential.get(cert);
	}
	
	public void addPrivateKey(Certificate cert, PrivateKey credential) {
		cert2Credential.put(cert,credential);
	}
	
}
