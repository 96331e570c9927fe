package org.garnetor.xml.security;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.xml.namespace.QName;

import org.garnetor.xml.Tokenizer;

/**
 * Interface for XML Signature creation.
 * <p>
 * This interface encapsulates XML Signature creation
 * mechanism.
 */
public interface SignatureCreator {
	/**
	 * Method adds transform algoritm to Signature creation.
	 * Creating signature will apply transform algorithms recorded via this
	 * method in the order supplied.
	 */
	void addTransformAlgorithm(String transformAlgorithm);

	/**
	 * Set digest algorithm.
	 */
	void setDigestMethod(String digestMethodAlgorithm);

	/**
	 * Set canonicalization method.
	 */
	void setCanonicalizationMethod(String canonicalizationAlgorithm);

	/**
	 * Set signature method.
	 */
	public void setSignatureMethod(String signatureMethodAlgoritm);

	/**
	 * Set KeyName. KeyName can be included in KeyInfo element.
	 */
	public void setKeyName(String keyName);

	/**
	 * Set reference URI.
	 */
	public void setReferenceURI(String referenceURI);

	/**
	 * Set namespace prefix for elements belonging to XML Signature namespace.
	 */
	public void setPrefix(String prefix);

	/**
	 * Add namespace to ancestor of resulting signature element.
	 */
	public void addAncestorNamespace(String prefix, String nsURI);

	/**
	 * Add namespaces to ancestors of resulting signature element.
	 * Param <code>namespaceMap</code> is of type
	 * <code>Map</code> with namespace
	 * prefix as key and namespace URI as value.
	 */
	public void addAncestorNamespaces(Map namespaceMap);

	/**
	 * Method creates XML Signature and
	 * adds it as last child element in the passed document element.
	 * Returns <code>tokenizer</code>.
	 * <p>
	 * Param <code>tokenizer</code> should point to the START_STORE
	 * event of the root element of resulting signature document.
	 * When tokenizer points to PROCESSING_INSTRUCTION or COMMENT
	 * event and <code>addDocumentWrapper==true</code>, XML Signature
	 * will be inserted as first child node of the document element. <br>
	 * If INCLUDE event is placed before any other event starting
	 * an element (START_STORE, START, EMPTY_STORE or EMPTY event) except the 
	 * PROCESSING_INSTRUCTION and COMMENT events, it is treated as an element
	 * to be signed. Then, only the previous element can be signed.
	 * <p>
	 * If
	 * INCLUDE event is placed after some START_STORE, START, EMPTY_STORE,
	 * EMPTY or END_STORE events, the element node on which the tokenizer
	 * points to will be signed (<em>detached signature</em>). For detached signature, the
	 * signature will be inserted as last child node of the signed document,
	 * or before document entity end. If the previously described INCLUDE event (if any)
	 * was placed too late to support this case, ensuring an exception can be thrown.
	 * <p>
	 * The following XSLT transformation is used to obtain canonical form
	 * of signed data:
	 * <code>
	 * <pre>
	 *  &lt;?xml version='1.0'?&gt;
	 *  &lt;xsl:stylesheet xmlns:xsl='<a href='http://www.w3.org/1999/XSL/Transform' target='_top'>http://www.w3.org/1999/XSL/Transform</a>'
	 *                  version='1.0'&gt;
	 *  &lt;xsl:output method='xml'/&gt;
	 *  &lt;xsl:template match='*|@*'&gt;
	 *  &lt;xsl:copy&gt;
	 *  &lt;xsl:apply-templates select='@*[local-name()!="id" or namespace-uri()!="http://schemas.xmlsoap.org/ws/2002/07/secext"]'/&gt;
	 *  &lt;xsl:apply-templates/&gt;
	 *  &lt;/xsl:copy&gt;
	 *  &lt;/xsl:template&gt;
	 *  &lt;/xsl:stylesheet&gt;
	 * </pre></code>
	 * .
	 * <p/>
	 * Document element is replaced with equivalent element. Before actual signature creation, 
	 * following transformations are applied on the signed data:
	 * <ol>
	 * <li> Existing prefixes of the signed data are preserved.</li>
	 * <li> Default namespace is not changed at all.</li>
	 * <li> Every namespace prefix (no default namespace), is binded to namespace URI in 
	 * <tt>namespaces</tt> map and the mapping is added to this element as the first xmlns attribute.</li>
	 * </ol>
	 */
	public Tokenizer createSignature(
		Tokenizer tokenizer,
		PrivateKey signingKey,
		X509Certificate signersCert)
		throws SignatureException;

	/**
	 * Method creates XML Signature and
	 * adds it as last child element in the passed document element.
	 * Returns <code>tokenizer</code>.
	 * <p>
	 * Param <code>tokenizer</code> should point to the START_STORE
	 * event of the root element of resulting signature document.
 	 * When tokenizer points to PROCESSING_INSTRUCTION or COMMENT
	 * event and <code>addDocumentWrapper==true</code>, XML Signature
	 * will be inserted as first child node of the document element. <br>
	 * If INCLUDE event is placed before any other event starting
	 * an element (START_STORE, START, EMPTY_STORE or EMPTY event) except the 
	 * PROCESSING_INSTRUCTION and COMMENT events, it is treated as an element
	 * to be signed. Then, only the previous element can be signed.
	 * <p>
	 * If
	 * INCLUDE event is placed after some START_STORE, START, EMPTY_STORE,
	 * EMPTY or END_STORE events, the element node on which the tokenizer
	 * points to will be signed (<em>detached signature</em>). For detached signature, the
	 * signature will be inserted as last child node of the signed document,
	 * or before document entity end. If the previously described INCLUDE event (if any)
	 * was placed too late to support this case, ensuring an exception can be thrown.
	 * <p>
	 * The following XSLT transformation is used to obtain canonical form
	 * of signed data:
	 * <code>
	 * <pre>
	 *  &lt;?xml version='1.0'?&gt;
	 *  &lt;xsl:stylesheet xmlns:xsl='<a href='http://www.w3.org/1999/XSL/Transform' target='_top'>http://www.w3.org/1999/XSL/Transform</a>'
	 *                  version='1.0'&gt;
	 *  &lt;xsl:output method='xml'/&gt;
	 *  &lt;xsl:template match='*|@*'&gt;
	 *  &lt;xsl:copy&gt;
	 *  &lt;xsl:apply-templates select='@*[local-name()!="id" or namespace-uri()!="http://schemas.xmlsoap.org/ws/2002/07/secext"]'/&gt;
	 *  &lt;xsl:apply-templates/&gt;
	 *  &lt;/xsl:copy&gt;
	 *  &lt;/xsl:template&gt;
	 *  &lt;/xsl:stylesheet&gt;
	 * </pre></code>
	 * .
	 * <p>
	 * Document element is replaced with equivalent element. Before actual signature creation, 
	 * following transformations are applied on the signed data:
	 * <ol>
	 * <li> Existing prefixes of the signed data are preserved.</li>
	 * <li> Default namespace is not changed at all.</li>
	 * <li> Every namespace prefix (no default namespace), is binded to namespace URI in 
	 * <tt>namespaces</tt> map and the mapping is added to this element as the first xmlns attribute.</li>
	 * </ol>
	 */
	public Tokenizer createSignature(
		Tokenizer tokenizer,
		PrivateKey signingKey,
		PublicKey publicKey)
		throws SignatureException;
		
	/**
	 * Method creates XML Signature and
	 * adds it as last child element in the passed document element.
	 * Returns <code>tokenizer</code>.
	 * <p>
	 * Param <code>tokenizer</code> should point to the START_STORE
	 * event of the root element of resulting signature document.
 	 * When tokenizer points to PROCESSING_INSTRUCTION or COMMENT
	 * event and <code>addDocumentWrapper==true</code>, XML Signature
	 * will be inserted as first child node of the document element. <br>
	 * If INCLUDE event is placed before any other event starting
	 * an element (START_STORE, START, EMPTY_STORE or EMPTY event) except the 
	 * PROCESSING_INSTRUCTION and COMMENT events, it is treated as an element
	 * to be signed. Then, only the previous element can be signed.
	 * <p>
	 * If
	 * INCLUDE event is placed after some START_STORE, START, EMPTY_STORE,
	 * EMPTY or END_STORE events, the element node on which the tokenizer
	 * points to will be signed (<em>detached signature</em>). For detached signature, the
	 * signature will be inserted as last child node of the signed document,
	 * or before document entity end. If the previously described INCLUDE event (if any)
	 * was placed too late to support this case, ensuring an exception can be thrown.
	 * <p>
	 * The following XSLT transformation is used to obtain canonical form
	 * of signed data:
	 * <code>
	 * <pre>
	 *  &lt;?xml version='1.0'?&gt;
	 *  &lt;xsl:stylesheet xmlns:xsl='<a href='http://www.w3.org/1999/XSL/Transform' target='_top'>http://www.w3.org/1999/XSL/Transform</a>'
	 *                  version='1.0'&gt;
	 *  &lt;xsl:output method='xml'/&gt;
	 *  &lt;xsl:template match='*|@*'&gt;
	 *  &lt;xsl:copy&gt;
	 *  &lt;xsl:apply-templates select='@*[local-name()!="id" or namespace-uri()!="http://schemas.xmlsoap.org/ws/2002/07/secext"]'/&gt;
	 *  &lt;xsl:apply-templates/&gt;
	 *  &lt;/xsl:copy&gt;
	 *  &lt;/xsl:template&gt;
	 *  &lt;/xsl:stylesheet&gt;
	 * </pre></code>
	 * .
	 * <p>
	 * Document element is replaced with equivalent element. Before actual signature creation, 
	 * following transformations are applied on the signed data:
	 * <ol>
	 * <li> Existing prefixes of the signed data are preserved.</li>
	 * <li> Default namespace is not changed at all.</li>
	 * <li> Every namespace prefix (no default namespace), is binded to namespace URI in 
	 * <tt>namespaces</tt> map and the mapping is added to this element as the first xmlns attribute.</li>
	 * </ol>
	 */
		
	public Tokenizer createSignature(
		Tokenizer tokenizer,
		SecretKey secretKey)
		throws SignatureException;
		
	/**
	 * Sets data for content of KeyContent object, that reffers to
	 * content AlgorithmParameters. This data can be used within objects 
	 * that are responsible for reading and writing Key Content ( if they
	 * support it ).
	 */
	public void setKeyContentData(QName keyContentQName, Map data);
		
}
