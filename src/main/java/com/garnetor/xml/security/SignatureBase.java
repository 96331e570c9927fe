/*
 * Abstract tokenizer processor whose subclasses read XML elements through constructElement, which
 * may throw SignatureException.
 */
package com.garnetor.xml.security;

import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.security.SignatureException;

public abstract class SignatureBase implements TokenizerProcessor {

	public abstract boolean constructElement(Tokenizer tokenizer) throws SignatureException;

}
