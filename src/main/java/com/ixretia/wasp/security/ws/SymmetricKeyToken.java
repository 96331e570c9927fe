/*
 * Represents a security token holding a raw symmetric key as bytes plus an algorithm name, usable
 * only as an external token. The element-parsing constructor always throws, and doFinal rejects
 * the generate phase unless the token was created as external. The encrypting, decrypting, signing
 * and authenticating key getters all delegate to getSecretKey, which builds a new SecretKeySpec
 * from the stored bytes and algorithm on every call. The same key therefore serves all four roles,
 * and the key bytes and algorithm should be set before any getter is used.
 */
package com.ixretia.wasp.security.ws;

import com.garnetor.debug.Category;
import org.apache.xml.security.exceptions.XMLSecurityException;
import com.ixretia.wasp.security.ws.impl.WSSecurityImpl;

import java.security.Key;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.ixretia.wasp.security.ws.SecurityContext;
import org.ixretia.wasp.security.ws.SecurityTokenSPI;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.SecurityTokenConf;
import org.ixretia.wasp.webservice.Current;
import org.w3c.dom.Element;

public class SymmetricKeyToken extends SecurityTokenSPI {
    
    
    private static Category cat =Category.getCategory(SymmetricKeyToken.class.getName());
    
    /** Local name of this token */
    public static final String DUMMYTAGNAME = "SymmetricKeyToken";    
    
    private byte[] encodedKey = null;
    private String keyAlgorithm = null;
    
    /**
     * Constructor. Always fails, as this token must be external.
     * 
     * @param elem
     * @throws XMLSecurityException
     */
    public SymmetricKeyToken(Element elem, SecurityContext securityContext) throws XMLSecurityException{
    	// The superclass constructor must run first, as Java requires, even though construction is
    	// then aborted.
    	super(elem, securityContext);
    	cat.error("Symmetric Key Security Token must be external token");
        // Reached on every call, so a token is never built from a received element.
        throw WSSecurityException.INVALID_SECURITY_TOKEN;     
    }

    /**
     * This is the only constructor that completes; the external flag is kept by the superclass and
     * later read through isExternal in doFinal.
     */
    public SymmetricKeyToken(SecurityContext securityContext, boolean external){
    	super(securityContext, external);
    }
    
    /**
     * @param encodedKey The encodedKey to set.
     */
    public void setEncodedKey(byte[] encodedKey) {
        if (encodedKey == null) {
            this.encodedKey = null;
        } else {
        	// Stores a copy, so later changes to the caller's array do not alter the stored key.
        	this.encodedKey = encodedKey.clone();
        }
    }
    
    /**
     * @return Returns the encodedKey.
     */
    public byte[] getEncodedKey() {
        // Returns the stored array itself, or a new empty array when no key was set.
        return (encodedKey != null)?encodedKey:new byte[0];
    }
    
    /**
     * @param keyAlgorithm The keyAlgorithm to set.
     */
    public void setKeyAlgorihm(String keyAlgorithm) {
        this.keyAlgorithm = keyAlgorithm;
    }
    
    /**
     * @return Returns the keyAlgorithm.
     */
    public String getKeyAlgorithm() {
        return (keyAlgorithm != null)?keyAlgorithm:"";
    }
    /**
     * Method doFinal
     * 
     * @param phase
     */
	public void doFinal(int phase) {
		// Only the generate phase with a non-external token fails; every other phase, or an
		// external token, returns without doing anything.
		if (phase == PM_GENERATE && !isExternal()){
			cat.error("Symmetric Key Security Token cannot be a part of message - it must configured as an external security token");
            throw WSSecurityException.INVALID_SECURITY_TOKEN;     			
		}
	}

    /**
     * Method getKeyIdentifier
     * 
     * @return
     */
    public byte[] getKeyIdentifier() {
        // No key identifier is available for this token.
        return null;
    }

    /**
     * Method getValueType
     * 
     * @return
     */
    public String getValueType() {
        return null;
    }

    public Key getEncryptingKey() throws WSSecurityException {
    	return getSecretKey();
    }

    /**
     * Method getDecryptingKey
     * @return
     * @throws WSSecurityException
     */
    public Key getDecryptingKey() throws WSSecurityException {
    	return getSecretKey();
    }
    
    /**
     * Method getSigningKey
     * @return
     * @throws WSSecurityException
     */
    public Key getSigningKey() throws WSSecurityException {
    	return getSecretKey();
    }
    
    /**
     * Method getAuthenticatingKey
     * 
     * @return
     */
    public Key getAuthenticatingKey() throws WSSecurityException {
    	return getSecretKey();
    }
    
    protected SecretKey getSecretKey() throws WSSecurityException {
        // With no key set, the empty array makes the SecretKeySpec constructor throw
        // IllegalArgumentException; with 16 bytes and "AES" it yields a 16-byte AES key.
        return new SecretKeySpec(getEncodedKey(), getKeyAlgorithm());
    }
    
    /**
     * Method getType.
     * 
     * @return Returns the type of this Security Token
     **/
    public String getType() {
        return "SymmetricKey";  
    }

	/**
	 * Method getBaseNamespace
	 * 
	 * @return
	 */
	public String getBaseNamespace() {
		SecurityContext securityContext = getSecurityContext();
		if (securityContext == null){
			// Falls back to the security context stored in the current call's context data when
			// the token has none of its own.
			securityContext = (SecurityContext)Current.getCallContext().getContextData().get(WSSecurityImpl.WSSECURITY_CONTEXT_KEY);
		}
		return securityContext.getWsseNamespace();
	}

	/**
	 * Method getBaseLocalName
	 * 
	 * @return
	 */
	public String getBaseLocalName() {
		// The local name is the fixed constant, matching the name rejected by the element
		// constructor.
		return SymmetricKeyToken.DUMMYTAGNAME;
	}
	
	/**
	 * Method getReceivedConf
	 * 
	 * @return
	 */
	public SecurityTokenConf getReceivedConf() {
		// This token has no received configuration.
		return null;
	}
}
