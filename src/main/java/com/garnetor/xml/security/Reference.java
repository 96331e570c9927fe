/*
 * Builds and checks one signature Reference, either from values given to the first constructor,
 * which digests the data at once, or from a tokenized Reference element, whose children fill in
 * the digest method, the stored digest value and the transforms through constructElement.
 * process() runs the data source through the transforms in array order and stores the Base64 text
 * of the digest named by digestMethod. toCanonicalXMLString writes the fields back as XML under
 * the signature prefix, and verify recomputes the digest and compares it with the stored one.
 */
package com.garnetor.xml.security;

import com.garnetor.wasp.Constants;

import java.io.UnsupportedEncodingException;

import org.garnetor.util.Base64;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.security.ReferencedData;
import org.garnetor.xml.security.SignatureException;
import org.garnetor.xml.security.Transform;

public class Reference extends SignatureBase {
	private String uri;
	private String id;
	private String digestMethod;
	private String digestValue;
	private Transform[] transforms;
	/**
	 * Input to the transform chain; each transform receives the previous one's output.
	 */
	private ReferencedData dataSource;
	/**
	 * Empty means unprefixed tags; the parsing constructor leaves it empty when the element token
	 * has no prefix.
	 */
	String signaturePrefix = "";
	
	
	/**
	 * The digest is computed here by process(), so digestMethod and dataSource must already be
	 * usable.
	 */
	public Reference(String uri, String id, String digestMethod, Transform[] transforms,
						ReferencedData dataSource, String signaturePrefix) throws SignatureException {
		this.uri = uri;
		this.id = id;
		this.digestMethod = digestMethod;
		this.transforms = transforms;
		this.dataSource = dataSource;
		this.signaturePrefix = signaturePrefix;
		process();
	}

	/**
	 * Takes the prefix, URI and Id from the Reference start token, then lets TokenizerUtil pass
	 * each child to constructElement; the digest value comes from the document, not from
	 * process().
	 */
	public Reference(ReferencedData dataSource, Tokenizer tokenizedReference) throws SignatureException {
		this.dataSource = dataSource;
		Token token = new Token();
		try {
			tokenizedReference.readToken(token);
			if (token.prefix != null)
				this.signaturePrefix = token.prefix;
		}
		catch (Exception e) {
			throw new SignatureException("error constructing Reference", e);
		}
		this.uri = token.getAttributeValue(null, "URI");
		this.id = token.getAttributeValue(null, "Id");
		TokenizerUtil.constructChildrenElements(this, tokenizedReference);
	}

	/**
	 * Consumes DigestMethod, DigestValue and Transforms and returns true; any other child is left
	 * unread and false is returned. Any failure becomes a SignatureException with the cause's
	 * message appended.
	 */
	public boolean constructElement(Tokenizer tokenizer) throws SignatureException {

		try {
			String name = tokenizer.getLocalName();
			Token token = new Token();

			if (name.equals("DigestMethod")) {
				tokenizer.readToken(token);
				digestMethod = token.getAttributeValue(null, "Algorithm");
				tokenizer.next();
				return true;
			} else if (name.equals("DigestValue")) {
				// Steps into the element so readContent gets its text, then steps past it.
				tokenizer.next();
				digestValue = tokenizer.readContent();
				tokenizer.next();
				return true;
			} else if (name.equals("Transforms")) {
				createTransforms(tokenizer);
				return true;
			}
		}
		catch (Exception e) {
			// Error creating Reference
			throw new SignatureException("Error creating Reference. " +
									((e.getMessage() != null) ? e.getMessage() : ""), e);
		}
		return false;

	}

	private void createTransforms(Tokenizer tokenizedTransforms) throws SignatureException {
			
		// A one-element array lets tokenizerNext update the depth seen by this method.
		int[] depth = new int[1];
		depth[0] = 0;

		// SignatureExceptions thrown inside this block are caught and rewrapped, so their message
		// gains the prefix "Error creating Reference. ".
		try {
			// Process the Transform instances until the Transforms ends
			byte currentState = TokenizerUtil.tokenizerNext(tokenizedTransforms, depth);

			if (currentState == 4)
				currentState = TokenizerUtil.tokenizerNext(tokenizedTransforms, depth);

			// we found a non Transform instance
			if (currentState != 2)
				throw new SignatureException("Error creating Transform. Invalid data.");

			// Depth of the first Transform; later Transforms are read only as siblings at this
			// depth.
			int depthCycle = depth[0];
			
			while (currentState == 2) {
				
				Token token = new Token();
				String localName = tokenizedTransforms.getLocalName();
				if (!localName.equals("Transform"))
					throw new SignatureException("Error creating Transforms. Tag '" + localName +
										"' not allowed.");
				tokenizedTransforms.readToken(token);
				String transformStr = token.getAttributeValue(null, "Algorithm");
				Transform transform = Transform.getInstance(transformStr);
				addTransform(transform);
	
				currentState = TokenizerUtil.tokenizerNext(tokenizedTransforms, depth);
				
				currentState = TokenizerUtil.tokenizerNext(tokenizedTransforms, depth);
	
				// Skips anything nested deeper and any state-4 result at the same depth, so the
				// loop resumes only at a state at or above this depth.
				while (depth[0] > depthCycle || (depth[0] == depthCycle && currentState == 4))
					currentState = TokenizerUtil.tokenizerNext(tokenizedTransforms, depth);
	
			}
		}
		catch (Exception e) {
			// Error creating Reference
			throw new SignatureException("Error creating Reference. " +
									((e.getMessage() != null) ? e.getMessage() : ""), e);
		}
	}

	private void process() throws SignatureException {
		// Apply all transforms
		ReferencedData data = dataSource;
		if (transforms != null)
			for (int i = 0; i < transforms.length; i++)
				data = transforms[i].transform(data);

		try {
			MessageDigest messageDigest =  MessageDigest.getInstance(
																			digestMethod);
			// Digest of the last transform's output, or of dataSource itself when there are no
			// transforms.
			byte[] digestValueBytes = messageDigest.digest(data.getBytes());
			byte[] digestValueBytes64 = Base64.encode(digestValueBytes, false);
			// The encoded bytes are read as UTF-8; an encoding failure is rethrown unchecked.
			digestValue = new String(digestValueBytes64, Constants.UTF_8);
		}
		catch (UnsupportedEncodingException e) {
			// Unexpected Error: encoding not supported
			throw new RuntimeWrappedException(e);
		}
	}


	public String toCanonicalXMLString() throws SignatureException {
		
		StringBuffer sb = new StringBuffer();
		String startTag = "";
		String endTag = "";
		
		// E.g. prefix "ds" and URI "#a" start the output with <ds:Reference URI="#a">, while an
		// empty prefix gives <Reference URI="#a">.
		if (!signaturePrefix.equals("")) {
			startTag = "<" + signaturePrefix + ":";
			endTag = "</" + signaturePrefix + ":";
		}
		else {
			startTag = "<";
			endTag = "</";
		}

		sb.append(startTag).append("Reference");
		if (uri != null)
			sb.append(" URI=\"").append(uri).append("\"");
		if (id != null)
			sb.append(" Id=\"").append(id).append("\"");
		sb.append(">\n");

		// Transform
		if ((transforms != null) && (transforms.length > 0)) {
			sb.append(startTag).append("Transforms>\n");
			for (int i = 0; i < transforms.length; i++)
				sb.append(transforms[i].toCanonicalXMLString(this.signaturePrefix));
			sb.append(endTag).append("Transforms>\n");
		}

		// Digest Method
		sb.append(startTag).append("DigestMethod Algorithm=\"").append(digestMethod).append("\">");
		sb.append(endTag).append("DigestMethod>\n");

		// Digest Value
		sb.append(startTag).append("DigestValue>").append(digestValue);
		sb.append(endTag).append("DigestValue>\n");

		sb.append(endTag).append("Reference>\n");

		return sb.toString();
	}

	/**
	 * Grows the array by one per call, keeping document order, which is the order process()
	 * applies.
	 */
	private void addTransform(Transform trans) {
		
		if ((transforms == null) || (transforms.length == 0)) {
			// new array of one element
			transforms = new Transform[1];
			transforms[0] = trans;
		}
		else {
			// add one element!
			Transform[] newTransforms = new Transform[transforms.length+1];
			System.arraycopy(transforms, 0, newTransforms, 0, transforms.length);
			newTransforms[transforms.length] = trans;
			transforms = newTransforms;
		}
	}
	
	public boolean verify() {
		
		try {
			// process() overwrites digestValue, so after a mismatch the field holds the recomputed
			// value.
			String orgDigestValue = digestValue;
			process();
			if (digestValue.equals(orgDigestValue))
				return true;
			else
				return false;
		}
		catch (SignatureException e) {
			// A transform failure counts as a failed check instead of propagating.
			return false;
		}
	}
}
