/*
 * Abstract base for tokens in a message. Subclasses supply their TokenConf for a given
 * MessageConf, plus hints for signing, encryption, key encryption and how a security element
 * should reference them; ids come from ReferrableElement.
 */
package org.ixretia.wasp.security.ws;

import org.ixretia.wasp.security.ws.conf.MessageConf;
import org.ixretia.wasp.security.ws.conf.PropertyConf;
import org.ixretia.wasp.security.ws.conf.SecurityTokenConf;

/**
 * Security message token element.
 */
public abstract class SecurityToken extends ReferrableElement {

    /**
     * Empty typed array for subclasses turning lists into PropertyConf arrays through toArray.
     */
    protected static final PropertyConf[] NULL_PROPERTY_CONF_ARRAY = new PropertyConf[0];

    protected SecurityToken() {}

    /**
     * MessageSecurity calls this for each token in sequence, and for tokens it treats as external.
     */
    protected abstract SecurityTokenConf getSecurityTokenConf(MessageConf messageConf);

    protected abstract String getTokenReferenceModeHint(SecurityElement securityElement);

    protected abstract String getSignatureMethodHint();

    protected abstract String getEncryptionMethodHint();

    protected abstract String getKeyEncryptionMethodHint();

}
