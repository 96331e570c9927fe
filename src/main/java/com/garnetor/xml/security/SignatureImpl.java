package com.garnetor.xml.security;

import com.garnetor.xml.ReaderTokenizer;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.xml.namespace.QName;

import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.security.KeyContentFactory;
import org.garnetor.xml.security.ReferencedData;
import org.garnetor.xml.security.SignatureCreator;
import org.garnetor.xml.security.SignatureException;
import org.garnetor.xml.security.SignatureVerifier;
import org.garnetor.xml.security.Transform;

/**
 * Class representing a XML-DSIG Signature that offers the necessary functionality 
 * to create and verify signatures. 
 *
 */
public class SignatureImpl extends SignatureBase implements SignatureCreator, SignatureVerifier {
	private SignedInfo signedInfo;
	private KeyInfo keyInfo;

	private Vector transformAlgorithms = new Vector();
	private String digestMethod   = SecurityConstants.SHA1;
	private String canonicalizationMethod   = SecurityConstants.CANONICALIZATION_C14N;
	private String signatureMethod   = null;
	private PrivateKey privateKey = null;
	private PublicKey publicKey = null;
	private SecretKey secretKey = null;
	private X509Certificate certificate = null;
	private String referenceURI = null;
	private Map keyContents = new HashMap();
	private String keyName = null;
	private String signatureValue = null;
	
	private ReferencedData dataSource = null;
	private String prefix = "";
	private Map ancestorNamespaces = new HashMap();

	private static boolean initialized = false;

	static {
		initSignature();
	}

	/**
	 * This method registers some xml-dsig algorithms.
	 * This does normally not have to be called manually
	 * by the developer, but is done internally by the class.
	 */
	public static void initSignature() {
		if (initialized)
			return;
		Transform.addTransform(SecurityConstants.CANONICALIZATION_C14N, new C14nTransform());
		Transform.addTransform(SecurityConstants.BASE64, 				new Base64Transform());
		Transform.addTransform(SecurityConstants.ENVELOPED_TRANSFORM, 	new EnvelopedTransform());
		Transform.addTransform(SecurityConstants.CANONICALIZATION_EXC, 	new C14nExcTransform());
		KeyContentFactory.registerKeyContent(new RSAKeyContent());
		KeyContentFactory.registerKeyContent(new DSAKeyContent());
		KeyContentFactory.registerKeyContent(new X509CertificateContent());
		KeyContentFactory.registerKeyContent(new LicenseLocation());
		initialized = true;
	}

	/**
	 * this method adds a transform algorithm to the ds:Signature element that will be created.
	 * The algorithm must be available over the Transform class.
	 */
	public void addTransformAlgorithm(String transformAlgorithm) {
		this.transformAlgorithms.add(transformAlgorithm);
	}

	public String[] getTransformAlgorithms() {
		if (transformAlgorithms.size() == 0)
			return new String[0];
		else {
			String[] result = new String[transformAlgorithms.size()];
			transformAlgorithms.toArray(result);
			return result;
		}
	}

	/**
	 * this method sets the digest method to be used.
	 * The default method is <code>http://www.w3.org/2000/09/xmldsig#sha1</code>
	 * @see #setSignatureMethod
	 */
	public void setDigestMethod(String digestMethod) {
		this.digestMethod = digestMethod;
	}

	public String getDigestMethod() {
		return digestMethod;
	}

	/**
	 * this method sets the prefix for elements of the ds:Signature
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Sets the canonicalization method that is used. Default is <code>http://www.w3.org/TR/2001/REC-xml-c14n-20010315</code>
	 * @param canonicalizationMethod if the algorithm is not supported, there will probably be a exception
	 * @see #setSignatureMethod
	 */
	public void setCanonicalizationMethod(String canonicalizationMethod) {
		this.canonicalizationMethod = canonicalizationMethod;
	}

	public String getCanonicalizationMethod() {
		return canonicalizationMethod;
	}

	/**
	 * this method sets the method used for generating the signature.
	 * you should also see the digest method, that can be set up with
	 * <code>setDigestMethod</code>
	 * @param signatureMethod
	 * for initialized and supported signature methods, see SecurityConstants
	 * 
	 * @see #setDigestMethod
	 */
	public void setSignatureMethod(String signatureMethod) {
		this.signatureMethod = signatureMethod;
	}

	public String getSignatureMethod() {
		return signatureMethod;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public String getKeyName() {
		return keyName;
	}

	public void setReferenceURI(String referenceURI) {
		this.referenceURI = referenceURI;
	}

	public String getReferenceURI() {
		return referenceURI;
	}


	/**
	 * this method sets the data for the key content, that will be put into the ds:KeyInfo
	 * element during the signing.
	 * The QName is the lookup for the key content data in this class.
	 *
	 * @param keyContentName the QName of the key content the data belongs to
	 * @param keyContentData the key content data
	 */
	public void setKeyContentData(QName keyContentName, Map keyContentData) {
		keyContents.put(keyContentName, keyContentData);
	}
	
	/**
	 * this method adds a prefix and namespace value that will be
	 * handed to the SignedInfo as ancestor namespaces.
	 *
	 * @param prefix the prefix to be mapped
	 * @param value the namespace uri to be mapped
	 */
	public void addAncestorNamespace(String prefix, String value) {
		this.ancestorNamespaces.put(prefix, value);
	}

	public void addAncestorNamespaces(Map namespaces) {
		this.ancestorNamespaces.putAll(namespaces);
	}
	
	/**
	 * Create a signature for provided source and contained in provided Tokenizer using the provided
	 * Private and Public keys.
	 * @param source Tokenizer containing the XML data to be signed.
	 * @param privateKey PrivateKey to use for the Signature
	 * @param publicKey PublicKey to use for the Signature
	 */
	public Tokenizer createSignature(Tokenizer source, PrivateKey privateKey, PublicKey publicKey)
			throws SignatureException {

		try {
			initCreate(privateKey, publicKey);
			createSignedInfo(source);
			createKeyInfo();
			createSignatureValue();
			Tokenizer tok = new ReaderTokenizer(new StringReader(this.toCanonicalXMLString()));
			tok.next();
			return tok;
		}
		catch (Exception e) {
			throw new SignatureException("Error creating Signature. " +
									((e.getMessage() != null) ? e.getMessage() : ""), e);
		}
	}

	/**
	 * Create a signature for provided source and contained in provided Tokenizer using the provided Private Key and an X509 Certificate
	 * @param source Tokenizer containing the XML data to be signed.
	 * @param privateKey PrivateKey to use for the Signature
	 * @param certificate X509Certificate to use for the Signature
	 */
	public Tokenizer createSignature(Tokenizer source, PrivateKey privateKey, X509Certificate certificate)
			throws SignatureException {

		try {
			initCreate(privateKey, certificate);
			createSignedInfo(source);
			createKeyInfo();
			createSignatureValue();
			Tokenizer tok = new ReaderTokenizer(new StringReader(this.toCanonicalXMLString()));
			tok.next();
			return tok;
		}
		catch (Exception e) {
			throw new SignatureException("Error creating Signature. " +
									((e.getMessage() != null) ? e.getMessage() : ""), e);
		}
	}

	/**
	 * Create a signature for provided source and contained in provided Tokenizer using the provided Secret Key
	 * @param source Tokenizer containing the XML data to be signed.
	 * @param secretKey Secret Key to be used for creating the signature
	 */
	public Tokenizer createSignature(Tokenizer source, SecretKey secretKey)
			throws SignatureException {

		try {
			initCreate(secretKey);
			createSignedInfo(source);
			createSignatureValue();
			Tokenizer tok = new ReaderTokenizer(new StringReader(this.toCanonicalXMLString()));
			tok.next();
			return tok;
		}
		catch (Exception e) {
			throw new SignatureException("Error creating Signature. " +
									((e.getMessage() != null) ? e.getMessage() : ""), e);
		}
	}

	private void createSignatureValue() throws SignatureException {

		if (privateKey != null) {
			signatureValue = SignatureValue.getInstance(signedInfo.getSignatureMethod()).getSignatureValue(signedInfo, privateKey);
		}
		else if (secretKey != null) {
			signatureValue = SignatureValue.getInstance(signedInfo.getSignatureMethod()).getSignatureValue(signedInfo, secretKey);
		}
	}

	private void initCreate(SecretKey secretKey) {
		this.secretKey = secretKey;
		if (signatureMethod == null)
			signatureMethod = SecurityConstants.HMAC_SHA1;
	}
	
	private void initCreate(PrivateKey privateKey, PublicKey publicKey) throws SignatureException {

		this.privateKey = privateKey;
		this.publicKey = publicKey;

		setSignatureMethodFromKey(privateKey);
	}

	private void initCreate(PrivateKey privateKey, X509Certificate certificate) throws SignatureException {

		this.privateKey = privateKey;
		this.certificate = certificate;

		setSignatureMethodFromKey(privateKey);
	}

	private void setSignatureMethodFromKey(PrivateKey privateKey) throws SignatureException {
		if (signatureMethod == null) {
			// set 'signatureMethod' from Private Key
			if (privateKey instanceof DSAPrivateKey)
				signatureMethod = SecurityConstants.DSA_SHA1;
			else if (privateKey instanceof RSAPrivateKey)
				signatureMethod = SecurityConstants.RSA_SHA1;
			else
				throw new SignatureException("implementation for the given key not implemented yet");
		}
	}

	private void createKeyInfo() throws SignatureException {

		try {
			keyInfo = new KeyInfo(this.keyName,
								publicKey,
								certificate,
								this.keyContents,
								prefix);
		}
		catch (Exception e) {
			throw new SignatureException("Error creating KeyInfo. " +
									((e.getMessage() != null) ? e.getMessage() : ""), e);
		}
	}

	private String toCanonicalXMLString() throws SignatureException {

		try {
			StringBuffer sb = new StringBuffer();
			String startTag = "";
			String endTag = "";
			if (!prefix.equals("")) {
				startTag = "<" + prefix + ":";
				endTag   = "</" + prefix + ":";
			}
			else {
				startTag = "<";
				endTag   = "</";
			}

			if (prefix.equals(""))
				sb.append(startTag).append("Signature xmlns=\"" + SecurityConstants.SIGNATURE_DEFAULT_URI + "\">\n");
			else
				sb.append(startTag).append("Signature xmlns:" + prefix + "=\"" + SecurityConstants.SIGNATURE_DEFAULT_URI + "\">\n");

			sb.append(signedInfo.toCanonicalXMLString()).append("\n");
			sb.append(startTag).append("SignatureValue>");
			sb.append(signatureValue);
			sb.append(endTag).append("SignatureValue>\n");
			if (keyInfo != null)
				sb.append(keyInfo.toCanonicalXMLString()).append("\n");
			sb.append(endTag).append("Signature>");
			
			return sb.toString();
		}
		catch (Exception e) {
			throw new SignatureException("Error creating Signature. " +
									((e.getMessage() != null) ? e.getMessage() : ""), e);
		}
	}

	private void createSignedInfo(Tokenizer source) throws SignatureException {

		try {
			ReferencedData referencedData = new ReferencedData(source);
			String[] transformsStr = this.getTransformAlgorithms();
			Transform[] transforms = new Transform[transformsStr.length];
			for (int i=0; i<transforms.length; i++)
				transforms[i] = Transform.getInstance(transformsStr[i]);
			Reference[] references = new Reference[1];
			
			references[0] = new Reference(referenceURI, null, digestMethod, transforms, referencedData, prefix);
			signedInfo = new SignedInfo(referencedData, references, signatureMethod, canonicalizationMethod, prefix, this.ancestorNamespaces);

			if (signedInfo.getSignatureMethod().equals(SecurityConstants.HMAC_SHA1)) {
				Mac mac = Mac.getInstance(SecurityConstants.HMAC_SHA1_ID);
				mac.init(secretKey);
				signedInfo.hmacOutputLength = String.valueOf(mac.getMacLength() * 8);
			}
		}
		catch (Exception e) {
			throw new SignatureException("Error creating SignedInfo. " +
									((e.getMessage() != null) ? e.getMessage() : ""), e);
		}
	}

	/**
	 * Verifies the provided XML-DSIG signature with the provided data
	 * @param source Tokenizer containing the data to be verified with the signature.
	 * @param signature Tokenizer containing the XML-DSIG signature.
	 */
	public boolean verify(Tokenizer source, Tokenizer signature) {
		dataSource = new ReferencedData(source);
		return verify(signature);
	}

	/**
	 * Verifies the provided XML-DSIG signature against the current data source
	 * @param signature Tokenizer containing the XML-DSIG signature.
	 */
	private boolean verify(Tokenizer signature) {
		try {
			TokenizerUtil.constructChildrenElements(this, signature);

			// Verify the Signature
			boolean signedInfoOK = signedInfo.verify();
			if (!signedInfoOK)
				return false;

			SignatureValue signatureValuer = SignatureValue.getInstance(signedInfo.getSignatureMethod());

			// verify the signatureValue of signedInfo
			boolean signatureOK = false;
			if (secretKey == null && keyInfo != null) {
				signatureOK = signatureValuer.verify(signedInfo, keyInfo, signatureValue);
			}
			if (!signatureOK && secretKey != null)
				signatureOK = signatureValuer.verify(signedInfo, secretKey, signatureValue);

			if (signatureOK == false)
				return false;

			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * Verifies the provided XML-DSIG signature with the provided data
	 * @param source Tokenizer containing the data to be verified with the signature.
	 * @param signature Tokenizer containing the XML-DSIG signature.
	 * @param secretKey secretKey that has been used for creating the signature.
	 */
	public boolean verify(Tokenizer source, Tokenizer signature, SecretKey secretKey) {

		this.secretKey = secretKey;
		return verify(source, signature);
	}
	

	public boolean constructElement(Tokenizer tokenizer) throws SignatureException {

		try {
			String name = tokenizer.getLocalName();

			if (name.equals("SignedInfo")) {
				signedInfo = new SignedInfo(dataSource, tokenizer);
				return true;
			}
			else if (name.equals("SignatureValue")) {
				tokenizer.next();
				signatureValue = tokenizer.readContent();
				tokenizer.next();
				return true;
			}
			else if (name.equals("KeyInfo")) {
				keyInfo = new KeyInfo(tokenizer, keyContents);
				return true;
			}
			else {
				return false;
			}
		}
		catch (Exception e) {
			// Error creating Signature
			throw new SignatureException("Error creating Signature. " +
									((e.getMessage() != null) ? e.getMessage() : ""), e);
		}
	}

	public SignatureImpl newInstance() {
		return new SignatureImpl();
	}

	public Certificate[] getCertificates() {
		
		if (this.keyInfo == null)
			return null;
		
		return keyInfo.getCertificates();
	}

	public boolean verifyEnvelopedSignature(Tokenizer source) {
		Tokenizer signature = null;
		try {
			dataSource = new ReferencedData(source);
			signature = TokenizerUtil.getSignature(new ReaderTokenizer(new ByteArrayInputStream(dataSource.getBytes())));
		}
		catch (Exception e) {
			return false;
		}
		return verify(signature);
	}
}
