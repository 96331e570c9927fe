/*
 * Describes a "Username" token: an optional alias and password, a password option and a flag
 * suppressing Nonce and Created. getSecurityTokenConf turns these into properties on a
 * SecurityTokenConf. The hints reference the token by URI, sign with HMAC-SHA1, encrypt with
 * Triple DES CBC and name no key-encryption method.
 */
package org.ixretia.wasp.security.ws;

import java.util.ArrayList;

import org.ixretia.wasp.security.ws.conf.MessageConf;
import org.ixretia.wasp.security.ws.conf.PropertyConf;
import org.ixretia.wasp.security.ws.conf.SecurityTokenConf;

/**
 * Class representing username token definition.
 */
public class UsernameToken extends SecurityToken {
    private String alias;
    private String password;
    private PasswordOption passwordOption = PasswordOption.TEXT;
    private boolean noNonceAndCreated = false;

    /**
     * Constructor used when username token is returned to client (without password).
     */
    public UsernameToken(PasswordOption passwordOption) {
        // Leaves alias and password null, so the configuration carries only PasswordType and, if
        // set, noNonceAndCreated.
        this.passwordOption = passwordOption;
    }

    /**
     * Constructor with user alias and password.
     */
    public UsernameToken(String alias, String password,
            PasswordOption passwordOption) {
        this.alias = alias;
        this.password = password;
        this.passwordOption = passwordOption;
    }

    /**
     * Set no Nonce and Created in the token. Use if you really know what you're doing.
     */
    public void setNoNonceAndCreated() {
        this.noNonceAndCreated = true;
    }

    /**
     * Property order is PasswordType, then noNonceAndCreated, alias and password when present;
     * e.g. alias "bob", password "pw", TEXT gives PasswordType=PasswordText, alias=bob,
     * password=pw.
     */
    protected SecurityTokenConf getSecurityTokenConf(MessageConf messageConf) {
        ArrayList properties = new ArrayList();
        SecurityTokenConf tokenConf = messageConf.newSecurityToken();
        if (getId() != null) {
            tokenConf.setWsuId(getId());
        }
        tokenConf.setType("Username");
        {
            PropertyConf propertyConf = tokenConf.newProperty();
            propertyConf.setPropertyName("PasswordType");
            // Any option other than TEXT, including null, yields PasswordDigest.
            if (passwordOption == PasswordOption.TEXT) {
                propertyConf.setPropertyValue("PasswordText");
            } else {
                propertyConf.setPropertyValue("PasswordDigest");
            }
            properties.add(propertyConf);
        }
        if (noNonceAndCreated) {
            PropertyConf propertyConf = tokenConf.newProperty();
            propertyConf.setPropertyName("noNonceAndCreated");
            // Stored as the string "true".
            propertyConf.setPropertyValue(Boolean.TRUE.toString());
            properties.add(propertyConf);
        }
        if (alias != null) {
            PropertyConf propertyConf = tokenConf.newProperty();
            propertyConf.setPropertyName("alias");
            propertyConf.setPropertyValue(alias);
            properties.add(propertyConf);
        }
        if (password != null) {
            PropertyConf propertyConf = tokenConf.newProperty();
            propertyConf.setPropertyName("password");
            // The password is placed in the configuration as plain text; the password option
            // decides only the PasswordType property.
            propertyConf.setPropertyValue(password);
            properties.add(propertyConf);
        }
        tokenConf.setProperties((PropertyConf[]) properties.toArray(NULL_PROPERTY_CONF_ARRAY));
        return tokenConf;
    }

    /**
     * UsernameToken token can be referenced by uri.
     */
    protected String getTokenReferenceModeHint(SecurityElement securityElement) {
        return "reference";
    }

    protected String getSignatureMethodHint() {
        return "http://www.w3.org/2000/09/xmldsig#hmac-sha1";
    }

    protected String getEncryptionMethodHint() {
        return "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
    }

    protected String getKeyEncryptionMethodHint() {
        return null;
    }

}
