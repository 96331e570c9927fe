package org.garnetor.xml.security;

import java.security.cert.Certificate;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.xml.namespace.QName;

import org.garnetor.xml.Tokenizer;

/**
 * Interface for XML Signature verification.
 */
public interface SignatureVerifier {
	/**
	 * Method verifies XML Signature in the passed document.
	 * @param document parsed document to be verified.
	 * @param signature parsed signature element located in signed document.
	 * @return true if signature should be verified successfully.
	 **/
	boolean verify(Tokenizer document, 
				   Tokenizer signature);
				 
	/**
	 * Verifies a signature for passed secretKey
	 **/
	boolean verify(Tokenizer document, 
				   Tokenizer signature,
				   SecretKey secretKey);
				   
	/**
	 * Sets data for content of KeyContent object, that reffers to
	 * content AlgorithmParameters. This data can be used within objects 
	 * that are responsible for reading and verification of Key Content.
	 */
	public void setKeyContentData(QName keyContentQName, Map data);
	
	/**
	 * Returns the certificates, the signature was signed with, or <code>null</code>, when
	 * no certificate could be found.
	 */
	public Certificate[] getCertificates();
	/**
	 * Return true if signature is enveloped in document.
	 * @param document prepared document that represents signature properties
	 * compatible with processing SecurityToken using isTokenValid.
	 */
	public boolean verifyEnvelopedSignature(Tokenizer document);

} // end SignatureVerifier
