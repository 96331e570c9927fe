/*
 * Computes an HMAC-SHA1 over the SignedInfo bytes using a secret key, and returns the result
 * Base64 encoded as a string.
 */
package com.garnetor.xml.security;

import com.garnetor.wasp.Constants;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import org.garnetor.util.Base64;
import org.garnetor.xml.security.SignatureException;

public class HmacSignatureValue extends SignatureValue {
	public HmacSignatureValue() {
		signatureAlgorithmId = "HmacSHA1";
	}

	@Override
	public String getSignatureValue(SignedInfo signedInfo, SecretKey key)
			throws SignatureException {
		// Each call creates a fresh Mac, so calls share no state. Any failure, such as a key the
		// Mac rejects, is rethrown as SignatureException with the cause kept.
		try {
			Mac mac = Mac.getInstance(signatureAlgorithmId);
			mac.init(key);

			mac.update(signedInfo.getBytes());
			byte[] signatureValueBytes = mac.doFinal();

			return new String(Base64.encode(signatureValueBytes, false),
					Constants.UTF_8);
		} catch (Exception ex) {
			throw new SignatureException("Error creating Signature. "
					+ (ex.getMessage() != null ? ex.getMessage() : ""), ex);
		}
	}
}
