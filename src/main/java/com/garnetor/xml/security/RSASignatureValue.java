/*
 * Signature value whose algorithm name is fixed to SHA1withRSA.
 */
package com.garnetor.xml.security;

public class RSASignatureValue extends SignatureValue {
	public RSASignatureValue() {
		signatureAlgorithmId = "SHA1withRSA";
	}
}
