package org.garnetor.xml.security;

import java.io.ByteArrayInputStream;

import org.garnetor.wasp.Context;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerFactory;
import org.garnetor.xml.TokenizerResolver;

/**
 * This class holds data referenced by XML signatures.
 */
public
class ReferencedData
{
	/**
	 * Each constructor sets only one of these two fields. The other form is built lazily the first
	 * time it is requested.
	 */
	byte[] bytesData = null;
	Tokenizer tokenizerData = null;

	public ReferencedData(byte[] data) {
		bytesData = data;
	}
	public ReferencedData(Tokenizer data) {
		tokenizerData = data;
	}

	/**
	 * Method returns referenced data as byte array.
	 */
	public byte[] getBytes() throws SignatureException
	{
		if (bytesData == null) {
			tokenizerToBytes();
		}
		return bytesData;
	}

	/**
	 * Method returns referenced data as Tokenizer pointing at the root element.
	 * After this method call, this object should not be used anymore.
	 */
	public Tokenizer getTokenizer() throws SignatureException
	{
		if (tokenizerData == null) {
			bytesToTokenizer();
		}
		Tokenizer ret = tokenizerData;
		// The tokenizer is handed over, not shared. If the object was built from a tokenizer, a
		// second call returns null because no bytes exist. If it was built from bytes, a second
		// call parses them again.
		tokenizerData = null;
		return ret;
	}

	private void tokenizerToBytes() throws SignatureException {
		if (tokenizerData == null) {
			return;
		}
		try {
			bytesData = TokenizerResolver.toCanonicalForm(tokenizerData,false);
			// Dropped after canonicalization, so bytesData becomes the only copy. A later
			// getTokenizer parses these bytes again.
			tokenizerData = null;

		} catch (Exception e) {
			throw new SignatureException("cannot convert tokenizer to byte array. "+(e.getMessage()==null?"":e.getMessage()),e);
		}
	}
	private void bytesToTokenizer() throws SignatureException {
		if (bytesData == null) {
			return;
		}

		TokenizerFactory tokenizerFactory =
					(TokenizerFactory)Context.getInstance(TokenizerFactory.class.getName());
		try {
			tokenizerData = tokenizerFactory.getTokenizer(new ByteArrayInputStream(bytesData));	
			// Advances to the first event, so the returned tokenizer points at the root element as
			// getTokenizer promises.
			tokenizerData.next();
		} catch(Exception e) {
			throw new SignatureException("cannot convert tokenizer to byte. "+(e.getMessage()==null?"":e.getMessage()),e);
		}
	}

}
