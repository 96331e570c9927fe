package com.ixretia.wasp.security.ws.impl;

import org.apache.xml.security.keys.KeyInfo;

import java.security.Key;

import org.ixretia.wasp.security.ws.SecurityTokenSPI;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.KeyInfoConf;

/**
 * <p> Wasp wrapper for KeyInfo. Unlike KeyInfo, it can be set up with Wasp specific
 * parameters through KeyInfoConf.
 *</p>
 */
public interface WSKeyInfo {

    /**
     * Must run before the key getters. It resolves or writes the security token, and the getters
     * prefer that token over the KeyInfo content.
     */
    public void doFinal() throws WSSecurityException;

    public KeyInfo getWrappedKeyInfo();

    /**
     * Method getEncryptingKey
     *
     * @return Key
     */
    public Key getEncryptingKey() throws WSSecurityException;

    /**
     * Method getDecryptingKey
     *
     * @return Key
     */
    public Key getDecryptingKey() throws WSSecurityException;

    /**
     * Method getSigningKey
     *
     * @return Key
     */
    public Key getSigningKey() throws WSSecurityException;

    /**
     * Method getAuthenticatingKey
     *
     * @return Key
     */
    public Key getAuthenticatingKey() throws WSSecurityException;

    /**
     * Returns false when no KeyInfo is wrapped; otherwise fills keyConf.
     */
    public boolean setupKeyInfoConf(KeyInfoConf keyConf);

    public SecurityTokenSPI getSecurityTokenSPI();
}
