/*
 * Wraps another SecurityToken and forwards its conf, id and method hints to it. Only the
 * reference-mode hint differs: it is always "reference", whatever security element asks.
 */
package org.ixretia.wasp.security.ws;

import org.ixretia.wasp.security.ws.conf.MessageConf;
import org.ixretia.wasp.security.ws.conf.SecurityTokenConf;

/**
 * ReferencedToken wraps another token so that it is referred to instead of included.
 */
public class ReferencedToken extends SecurityToken {

    /**
     * Shared with the wrapper rather than copied, so setId on the wrapper changes the id of this
     * token.
     */
    protected SecurityToken securityToken;

    public ReferencedToken(SecurityToken securityToken) {
        this.securityToken = securityToken;
    }

    protected SecurityTokenConf getSecurityTokenConf(MessageConf messageConf) {
        return securityToken.getSecurityTokenConf(messageConf);
    }

    protected String getSignatureMethodHint() {
        return securityToken.getSignatureMethodHint();
    }

    protected String getEncryptionMethodHint() {
        return securityToken.getEncryptionMethodHint();
    }

    protected String getKeyEncryptionMethodHint() {
        return securityToken.getKeyEncryptionMethodHint();
    }

    /**
     * The element argument is ignored; every element gets the same mode.
     */
    protected String getTokenReferenceModeHint(SecurityElement securityElement) {
        return "reference";
    }

    protected String getIdForced() {
        return securityToken.getIdForced();
    }

    protected String getId() {
        return securityToken.getId();
    }

    public void setId(String id) {
        securityToken.setId(id);
    }

}
