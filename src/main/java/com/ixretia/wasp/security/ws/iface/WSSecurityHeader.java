package com.ixretia.wasp.security.ws.iface;

import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.EncryptedDataConf;
import org.ixretia.wasp.security.ws.conf.EncryptedKeyConf;
import org.ixretia.wasp.security.ws.conf.ReferenceListConf;
import org.ixretia.wasp.security.ws.conf.SecurityTokenConf;
import org.ixretia.wasp.security.ws.conf.SignatureConf;

/**
 * Interface for particular SOAP message's security element.
 */
public interface WSSecurityHeader {

    /**
     * Decrypt and verify this security header.
     * @exception WSSecurityException in case decryption or verification error happens.
     */
    public void decryptAndVerify( ) throws WSSecurityException;

    /**
     * Retrieve or add new security token to this security header
     * @param stConf token configuration argument
     * @param addToMessage if true then new token is added to message.
     * @return retrieved or newly added token
     * @exception WSSecurityException in case there are not enough information to acquire token.
     */
    public Object addSecurityToken(SecurityTokenConf stConf, boolean addToMessage) 
                    throws WSSecurityException;

    /**
     * Creates new signature element in SOAP message header according to provided conf.
     * @param sigConf signature configuration argument
     * @return created signature
     * @exception WSSecurityException in case there are not enough information to create signature.
     */
    public Object createSignature(SignatureConf sigConf) throws WSSecurityException;

    /**
     * Retrieve signature according to its id. Returns only signature in which id attribute matches provided one. Other signatures are ignored.
     * @param id signature id
     * @return found signature element or null.
     */
    public Object getSignature(String id);

    /**
     * Retrieve signatures.
     * @return array of signatures found into this security header.
     */
    public Object[] getSignatures();


    // ---------------- Encryption part ------------------------

    /**
     * Creates new encrypted key element in SOAP message header according to provided conf.
     * @param keyConf key conf argument
     * @return created key
     * @exception WSSecurityException in case there are not enough information to create key.
     */
    public Object createEncryptedKey(EncryptedKeyConf keyConf) 
                    throws WSSecurityException;

    /**
     * Creates new encrypted data element in SOAP message header according to provided conf.
     * @param dataConf data conf argument
     * @return created data
     * @exception WSSecurityException in case there are not enough information to create data.
     */
    public Object createEncryptedData(EncryptedDataConf dataConf) 
                    throws WSSecurityException;

    /**
     * Creates reference list from provided elements in SOAP message header according to provided conf.
     * @param listConf list conf argument
     * @return created list
     * @exception WSSecurityException in case there are not enough information to create list.
     */
    public Object createReferenceList(ReferenceListConf listConf) 
                    throws WSSecurityException;
}
