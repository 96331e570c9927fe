/*
 * Extends the public SecurityContext with what the processing objects need. It keeps a registry of
 * WSSecurityObject instances and of security tokens. It resolves ids to DOM elements or to
 * registered objects and inserts elements at the front of the security header. It also collects
 * configuration objects describing what was received. ReferenceListObject, for example, resolves
 * ids through it, prepends its generated element, and reports its received configuration back to
 * it.
 */
package com.ixretia.wasp.security.ws.impl;

import org.ixretia.wasp.security.ws.SecurityContext;
import org.ixretia.wasp.security.ws.SecurityTokenHandlerSPI;
import org.ixretia.wasp.security.ws.SecurityTokenSPI;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.EncryptedDataConf;
import org.ixretia.wasp.security.ws.conf.EncryptedKeyConf;
import org.ixretia.wasp.security.ws.conf.ReferenceListConf;
import org.ixretia.wasp.security.ws.conf.SecurityTokenConf;
import org.ixretia.wasp.security.ws.conf.SignatureConf;
import org.ixretia.wasp.security.ws.conf.WSSEGlobalConf;
import org.w3c.dom.Element;

public interface InternalWSSecurityContext extends SecurityContext {

    public WSSecurityObject[] getSecurityObjects() throws WSSecurityException;

    public void addSecurityObject(WSSecurityObject securityObject) throws WSSecurityException;

    public void removeSecurityObject(WSSecurityObject securityObject) throws WSSecurityException;

    /**
     * Returns the DOM element carrying the id, whereas resolveSecurityObjectById returns a
     * registered processing object; ReferenceListObject uses the former on reception and the
     * latter on generation.
     */
    public Element resolveElementById(String id) throws WSSecurityException;

    public WSSecurityObject resolveSecurityObjectById(String id) throws WSSecurityException;

    /**
     * Lookup by Java class of the registered objects, returning every match as an array.
     */
    public WSSecurityObject[] resolveSecurityObjectByType(Class type) throws WSSecurityException;

    /**
     * Inserts the element at the front of the security header.
     */
    public void prependSecurityElement(Element securityElement) throws WSSecurityException;

    /**
     * MP_BODY (0) is the only marker constant declared here.
     */
    public String getWsuIdFor(int marker);

    public static final int MP_BODY = 0;

    public void addSecurityToken(SecurityTokenSPI securityToken) throws WSSecurityException;

    public void removeSecurityToken(SecurityTokenSPI securityToken) throws WSSecurityException;

    public SecurityTokenSPI[] getSecurityTokens() throws WSSecurityException;

    public Object getImplementationSpecificObject(int key) throws WSSecurityException;

    public SecurityTokenHandlerSPI[] getTokenHandlers();

    public WSKeyInfo getDefaultWSKeyInfo();

    public WSSEGlobalConf getGlobalConfiguration();

    // *** received configuration

    public void addReceivedSecurityTokenConf(SecurityTokenConf tokenConf);
    /**
     * The addReceived methods collect configuration built from processed incoming elements.
     */
    public void addReceivedSignatureConf(SignatureConf signatureConf);
    public void addReceivedEncryptedDataConf(EncryptedDataConf encryptedDataConf);
    public void addReceivedEncryptedKeyConf(EncryptedKeyConf encryptedKeyConf);
    public void addReceivedReferenceListConf(ReferenceListConf referenceListConf);

    public Element getSecurityElement();

    public String getSoapNamespaceUri();

}
