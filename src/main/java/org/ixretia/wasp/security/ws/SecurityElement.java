package org.ixretia.wasp.security.ws;

/**
 * Security message element, such as a signature or encrypted data,
 * bound to a security token.
 */
public abstract class SecurityElement extends ReferrableElement {

    /**
     * MessageSecurity uses this token to order it after the element, or to register it as
     * external.
     */
    private SecurityToken token;

    protected SecurityElement(SecurityToken token) {
        this.token = token;
    }

    protected SecurityToken getToken() {
        return token;
    }

}
