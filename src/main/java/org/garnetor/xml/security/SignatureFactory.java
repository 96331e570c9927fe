/*
 * Abstract factory for signature verifiers and creators. getInstance returns the implementation
 * that Context holds under the XML_SIGNATURE_FACTORY key.
 */
package org.garnetor.xml.security;

import org.garnetor.wasp.Context;

public abstract class SignatureFactory {
	public final static String XML_SIGNATURE_FACTORY = "XML_SIGNATURE_FACTORY";
    public abstract SignatureVerifier getSignatureVerifier();
	public abstract SignatureCreator getSignatureCreator();
	public static SignatureFactory getInstance(){
		return (SignatureFactory)Context.getInstance(XML_SIGNATURE_FACTORY);
	}
}
