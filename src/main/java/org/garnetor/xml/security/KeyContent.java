package org.garnetor.xml.security;

import java.security.PublicKey;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.xml.Tokenizer;

/**
 * The part or reference to a key.
 *
 */
public abstract class KeyContent {
	public final static QName RSA_KEYCONTENT = new QName("http://www.w3.org/2000/09/xmldsig#","RSAKeyValue");
	public final static QName DSA_KEYCONTENT = new QName("http://www.w3.org/2000/09/xmldsig#","DSAKeyValue");
	public final static QName X509CERTIFICATE_KEYCONTENT = new QName("http://www.w3.org/2000/09/xmldsig#","X509Data");
	public final static QName LICENSE_LOCATION_KEYCONTENT = new QName("http://schemas.xmlsoap.org/ws/2001/10/security","licenseLocation");
	/**
	 * Returned if verifier or checker accepts all known keyContent name.
	 */
	public final static QName ALL_KEYCONTENTS = new QName("http://www.w3.org/2000/09/xmldsig#","ALL_KEYCONTENTS");
	
	public final static String LICENSE_LOCATION_URI = "LICENSE_LOCATION_URI";
	public final static String NO_CHECK_TRUSTED_CERTIFICATE = "NO_CHECK_TRUSTED_CERTIFICATE";
	public final static String LICENSE_LOCATION_DEFFAULT_DOCUMENT = "LICENSE_LOCATION_DEFFAULT_DOCUMENT";
	
	/**
	 * Subclasses must set this. KeyContentFactory registers each prototype under getName(), so
	 * leaving it null registers the prototype under the null key.
	 */
	protected QName qname = null;
	
	/**
	 * Extra data for reading or writing this content, supplied through setContentData. It stays
	 * null until that call.
	 */
	protected Map contentData = null;
	public KeyContent() {
	} // end constructor

	public QName getName() {
		return qname;
	} // end getName
	
    public abstract String toCanonicalXMLString(String signaturePrefix) throws SignatureException;
    public abstract PublicKey getPublicKey() throws SignatureException;
    public abstract void construct(Object content) throws SignatureException;
    /**
     * Method construct KeyContent object from tokenizer content
     * @tokenizer XML tokenizer that points to the beginning of
     *				DS_KEYCONTENT, DS_KEYVALUE or WSSE_KEYCONTENT.
     */
    public abstract void construct(Tokenizer tokenizer) throws SignatureException;
	/**
	 * Must return a new object of the same kind. KeyContentFactory returns this copy, so the
	 * registered prototype is never handed to callers.
	 */
	public abstract KeyContent newInstance();
		
	public void setContentData(Map contentData){
		this.contentData = contentData;
	}
	public Map getContentData(){
		return contentData ;
	}
	
	
} // end KeyContent
