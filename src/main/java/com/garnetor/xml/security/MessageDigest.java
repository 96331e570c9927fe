/*
 * Maps an XML signature digest URI to a JCA MessageDigest and hashes byte arrays with it. Only the
 * SHA-1 URI is accepted.
 */
package com.garnetor.xml.security;

import org.garnetor.xml.security.SignatureException;

/**
 * Wraps a java.security.MessageDigest chosen by its XML signature algorithm URI.
 */
public class MessageDigest {

    java.security.MessageDigest delegate = null;

    protected MessageDigest(java.security.MessageDigest delegate) {
        this.delegate = delegate;
    }

    /**
     * Any other URI, or a missing provider algorithm, surfaces as SignatureException with the
     * cause kept.
     */
    public static MessageDigest getInstance(String algorithm) throws SignatureException
    {
        try {	
			String algorithmId = null;			

			if (algorithm.equals("http://www.w3.org/2000/09/xmldsig#sha1")) {
				algorithmId = "SHA";
			} else {
				throw new Exception("digestMethod not implemented yet");
			}
			java.security.MessageDigest delegate = java.security.MessageDigest
			.getInstance(algorithmId);
			return new MessageDigest(delegate);
		} catch (Exception ex) {
			throw new SignatureException("Error creating MessageDigest. "
					+ (ex.getMessage() != null ? ex.getMessage() : ""), ex);
		}
	}

    /**
     * A one-shot hash: digest(byte[]) also resets the delegate, so calls do not affect each other.
     */
    public byte[] digest(byte[] input)
    {
        return delegate.digest(input);
    }
}
