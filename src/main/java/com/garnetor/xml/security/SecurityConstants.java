/*
 * Holds the namespace and algorithm URIs used by the XML signature code, plus two static maps that
 * turn signature and digest URIs into the short algorithm names that the Java security APIs take.
 * Both maps are filled in the static initializer when the class loads.
 */
package com.garnetor.xml.security;

import java.util.HashMap;

public class SecurityConstants {
	
	/**
	 * Same URI string as CANONICALIZATION_C14N.
	 */
	public static final String CANONICAL_C14N = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
	public static final String SIGNATURE_DEFAULT_URI = "http://www.w3.org/2000/09/xmldsig#";
	public static final String WSSEC_URI = "http://schemas.xmlsoap.org/ws/2001/10/security";
	public static final String WSLIC_URI = "http://schemas.xmlsoap.org/ws/2001/10/license";
	public static final String ENVELOPED_TRANSFORM = SIGNATURE_DEFAULT_URI + "enveloped-signature";
	public static final String W3_SOAP_URI = "http://schemas.xmlsoap.org/soap/security/";
	public static final String WS_SECURE_20020405_URI = "http://schemas.xmlsoap.org/ws/2002/04/secext";
														
	
	// Signature Algorithms
	public static final String DSA_SHA1 = SecurityConstants.SIGNATURE_DEFAULT_URI + "dsa-sha1";
	public static final String DSA_SHA1_ID = "SHA1withDSA";
	public static final String RSA_SHA1 = SecurityConstants.SIGNATURE_DEFAULT_URI + "rsa-sha1";
	public static final String RSA_SHA1_ID = "SHA1withRSA";
	public static final String HMAC_SHA1 = SecurityConstants.SIGNATURE_DEFAULT_URI + "hmac-sha1";
	public static final String HMAC_SHA1_ID = "HmacSHA1";
	
	/**
	 * Raw HashMap keyed by signature method URI, with the matching algorithm name as the value, so
	 * callers must cast lookups to String.
	 */
	public static HashMap signatureMethodMap = new HashMap();
	
	
	//	Digest Algorithms
	public static final String SHA1 = SecurityConstants.SIGNATURE_DEFAULT_URI + "sha1";
	public static final String SHA1_ID = "SHA";
	/**
	 * Keyed by digest URI; the only entry put here maps SHA1 to the name SHA.
	 */
	public static HashMap digestMap = new HashMap();
	
	// encoding types
	public static final String BASE64 = SecurityConstants.SIGNATURE_DEFAULT_URI + "base64";
	
	// transforms types
	public static final String CANONICALIZATION_C14N = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
	public static final String CANONICALIZATION_EXC = "http://www.w3.org/2001/10/xml-exc-c14n#";
	
	
	static {
		
		// Each URI maps to its ID constant, for example RSA_SHA1, which is the dsig namespace
		// followed by rsa-sha1, maps to SHA1withRSA.
		signatureMethodMap.put(DSA_SHA1, DSA_SHA1_ID);
		signatureMethodMap.put(RSA_SHA1, RSA_SHA1_ID);
		signatureMethodMap.put(HMAC_SHA1, HMAC_SHA1_ID);

		digestMap.put(SHA1, SHA1_ID);
	}	
}
