/*
 * Handles UsernameToken security tokens in both directions. createFromXML parses an incoming token
 * and, unless the global configuration turns this off, validates its nonce and creation time
 * against an expiration limit. createFromConf builds an outgoing token from configuration
 * properties and a name/password credential, and generates a nonce and creation time unless
 * "noNonceAndCreated" is set; it then validates them the same way. getExpirationLimit supplies the
 * limit for both paths, taken from configuration or a default. getNamePasswordCredential prefers a
 * configured alias and password, and otherwise falls back to the current credentials.
 */
package com.ixretia.wasp.security.ws.impl;

import com.garnetor.debug.Category;
import com.garnetor.security.util.Base64;
import org.apache.xml.security.exceptions.XMLSecurityException;
import com.ixretia.wasp.security.ws.UserNameToken;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;

import org.garnetor.security.jaas.NamePasswordCredential;
import org.ixretia.wasp.security.ws.SecurityContext;
import org.ixretia.wasp.security.ws.SecurityTokenHandlerSPI;
import org.ixretia.wasp.security.ws.SecurityTokenSPI;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.PropertyConf;
import org.ixretia.wasp.security.ws.conf.SecurityTokenConf;
import org.ixretia.wasp.security.ws.conf.WSSEConf;
import org.w3c.dom.Element;

/**
 * Username token handler presentation
 */
public class UsernameTokenHandler extends SecurityTokenHandlerSPI {

    // logger
    private static final Category log = Category.getCategory("com.ixretia.wasp.security.ws.impl.UsernameTokenHandler");

    public SecurityTokenSPI createFromXML(Element constructionElement, SecurityContext securityContext) throws WSSecurityException {
        UserNameToken securityToken = null;
        try {
            securityToken = new UserNameToken(constructionElement, securityContext);
            byte[] nonce = securityToken.getNonce();
            Date created = securityToken.getCreated();
            // Validation is on by default. Only an explicit noUsernameTokenValidation value of
            // true in the global configuration turns it off.
            boolean noUNTvalidation = false;
            WSSEConf globalConf = WSSecurityHelper.getSecurityConfiguration();
            if (globalConf != null) {
                Boolean ignore = globalConf.getNoUsernameTokenValidation();
                if (ignore != null) {
                    noUNTvalidation = ignore.booleanValue();
                }
            }
            // Checks the incoming nonce and created values against the expiration limit; a failed
            // check rejects the token.
            if (!noUNTvalidation && !UserNameToken.validate(nonce, created, true, getExpirationLimit())) {
                log.error("I'm afraid of UsernameToken without created or nonce values");
                throw WSSecurityException.INVALID_SECURITY_TOKEN;
            }
        } catch (XMLSecurityException e) {
            // Parsing errors are reported to the caller as an invalid token rather than as the
            // underlying XML security exception.
            log.error("Unable to verify UsernameToken : " + e.getMessage(), e);
            throw WSSecurityException.INVALID_SECURITY_TOKEN;
        }
        return securityToken;
    }

    /**
     * Used when no configuration exists or it sets no token expiration.
     */
    private static final long DEFAULT_EXPIRATION_LIMIT = 300000L;

    private long getExpirationLimit() {
        WSSEConf wsseConf = WSSecurityHelper.getSecurityConfiguration();
        if (wsseConf == null) {
            return DEFAULT_EXPIRATION_LIMIT;
        }
        Integer expiration = wsseConf.getTokenExpiration();
        if (expiration == null) {
            return DEFAULT_EXPIRATION_LIMIT;
        }
        // A configured Integer replaces the default and is widened to long.
        return expiration.intValue();
    }

    public String getLocalValueType() {
        return "Username";
    }

    public SecurityTokenSPI createFromConf(SecurityTokenConf tokenConf, SecurityContext securityContext, boolean isExternal) {
        UserNameToken usernameToken = new UserNameToken(securityContext, isExternal);

        String passwordType = WSSecurityHelper.getPropertyValue(tokenConf.getProperties(), "PasswordType");
        // The password type maps to 1 for "PasswordDigest" and 0 for "PasswordText". Any other
        // value, or no value, leaves -1, which is passed to setPassword as is.
        int pt = -1;
        if ("PasswordDigest".equals(passwordType)) {
            pt = 1;
        }
        if ("PasswordText".equals(passwordType)) {
            pt = 0;
        }

        NamePasswordCredential namePasswordCredential = getNamePasswordCredential(tokenConf);

        usernameToken.setUsername(namePasswordCredential.getName());
        Date created = null;
        byte[] nonce = null;

        if (tokenConf.getWsuId() != null) {
            usernameToken.setWsuId(tokenConf.getWsuId());
        }
        boolean noNonceCreated = false;
        String noNonceAndCreatedValue = WSSecurityHelper.getPropertyValue(tokenConf.getProperties(), "noNonceAndCreated");
        // "true" or "yes", in any letter case, turns off both the nonce and the created time; any
        // other value keeps them.
        if ("true".equalsIgnoreCase(noNonceAndCreatedValue) || "yes".equalsIgnoreCase(noNonceAndCreatedValue)) {
            noNonceCreated = true;
        }
        usernameToken.setPassword(namePasswordCredential.getPassword(), pt);
        if (!noNonceCreated) {
            String createdStr = WSSecurityHelper.getPropertyValue(tokenConf.getProperties(), "created");
            if (createdStr != null) {
                try {
                    created = WSSecurityHelper.parseDate(createdStr);
                } catch (ParseException e) {
                    log.error("", e);
                    throw new WSSecurityException(null, e.getMessage());
                }
            } else {
                // When no "created" property is given, the current time from the UTC calendar is
                // used.
                created = WSSecurityImpl.getUtcCalendar().getCurrentTime();
            }

            String nonceStr = WSSecurityHelper.getPropertyValue(tokenConf.getProperties(), "nonceBase64");
            if (nonceStr != null) {
                try {
                    nonce = Base64.decode(nonceStr.getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    log.error("", e);
                    throw new WSSecurityException(null, e.getMessage());
                }
            } else {
                // When no "nonceBase64" property is given, a fresh 16-byte random nonce is used.
                nonce = WSSecurityHelper.getRandomBytes(16);
            }
            usernameToken.setNonce(nonce);
            usernameToken.setCreated(created);
        }
        // Called after all fields are set, whether or not a nonce and created time were added.
        usernameToken.finalizeCreation();
        // The outgoing nonce and time go through the same validate check as incoming ones, with
        // false as the third argument; a failure rejects the new token.
        if (!noNonceCreated && !UserNameToken.validate(nonce, created, false, getExpirationLimit())) {
            log.error("Nonce already used or timestamp expiration");
            throw WSSecurityException.INVALID_SECURITY_TOKEN;
        }
        return usernameToken;
    }

    public String getLocalElementName() {
        return "UsernameToken";
    }

    /**
     * Looks for the credential in a fixed order: a null configuration yields null; an "alias"
     * property gives a credential built from alias and "password"; otherwise the first current
     * NamePasswordCredential is used.
     */
    protected static NamePasswordCredential getNamePasswordCredential(SecurityTokenConf stConf) {
        if (stConf == null) {
            return null;
        }
        String username = null;
        String password = null;
        if (stConf != null) {
            PropertyConf[] propertyConfs = stConf.getProperties();
            username = WSSecurityHelper.getPropertyValue(propertyConfs, "alias");
            password = WSSecurityHelper.getPropertyValue(propertyConfs, "password");
        }
        if (username != null) {
            return WSSecurityHelper.createNamePasswordCredential(username, password);
        }

        // When several current credentials exist, only the first is used; with none, creation
        // fails with INVALID_SECURITY_TOKEN.
        NamePasswordCredential[] npCreds = (NamePasswordCredential[]) WSSecurityHelper.getCurrentCredentials(NamePasswordCredential.class);
        if (npCreds.length > 0) {
            return npCreds[0];
        }

        log.error("Cannot get UserNamePasswordCredentail for UserName token; wsuId=" + stConf.getWsuId());
        throw WSSecurityException.INVALID_SECURITY_TOKEN;

    }
}
