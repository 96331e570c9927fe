/*
 * Describes an "X509v3" token, identified by a repository alias or by a Base64 certificate taken
 * from the WS-Security authenticated caller, with an optional password. getSecurityTokenConf turns
 * whichever of these is set into properties. The hints choose reference mode by element kind,
 * RSA-SHA256 for signing, Triple DES CBC for encryption and RSA-OAEP for key encryption.
 */
package org.ixretia.wasp.security.ws;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.garnetor.security.Credentials;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.pstore.UserStore;
import org.garnetor.security.server.Current;
import org.garnetor.security.server.ReceivedCredentials;
import org.garnetor.util.Base64;
import org.ixretia.wasp.security.ws.conf.MessageConf;
import org.ixretia.wasp.security.ws.conf.PropertyConf;
import org.ixretia.wasp.security.ws.conf.SecurityTokenConf;

/**
 * Class representing x509 token definition.
 */
public class X509Token extends SecurityToken {
    private String alias = null;
    /**
     * Set only by initReceivedCredentialsToken, to the caller certificate's DER bytes encoded as
     * Base64.
     */
    private String base64Value = null;
    private String password = null;

    /**
     * Empty constructor.
     */
    public X509Token() {
    }

    /**
     * Constructor used when certificate already exists in repository.
     * With a null alias, the X509Certificate/X509CertificateChain property of the
     * WS-Security authenticated user is used.
     */
    public X509Token(String alias) {
        this.alias = alias;
        // A null alias makes construction look up the certificate at once; this throws if there
        // are no received credentials or no certificate.
        if (this.alias == null) {
            // load certificate from authenticated user's properties X509Certificate/X509CertificateChain property
            initReceivedCredentialsToken();
        }
    }

    /**
     * Constructor with alias and password.
     */
    public X509Token(String alias, String password) {
        this.alias = alias;
        this.password = password;
    }

    protected SecurityTokenConf getSecurityTokenConf(MessageConf messageConf) {
        SecurityTokenConf tokenConf = messageConf.newSecurityToken();
        if (getId() != null) {
            tokenConf.setWsuId(getId());
        }
        tokenConf.setType("X509v3");
        List properties = new ArrayList();
        // The alias takes precedence, so at most one of "alias" and "base64Certificate" is
        // emitted.
        if (alias != null) {
            PropertyConf propertyConf = tokenConf.newProperty();
            propertyConf.setPropertyName("alias");
            propertyConf.setPropertyValue(alias);
            properties.add(propertyConf);
        } else if (base64Value != null) {
            PropertyConf propertyConf = tokenConf.newProperty();
            propertyConf.setPropertyName("base64Certificate");
            propertyConf.setPropertyValue(base64Value);
            properties.add(propertyConf);
        }
        if (password != null) {
            PropertyConf propertyConf = tokenConf.newProperty();
            propertyConf.setPropertyName("password");
            propertyConf.setPropertyValue(password);
            properties.add(propertyConf);
        }
        // With no properties, setProperties is not called at all; the empty constructor produces
        // this case.
        if (properties.size() > 0) {
            tokenConf.setProperties((PropertyConf[]) properties.toArray(NULL_PROPERTY_CONF_ARRAY));
        }
        return tokenConf;
    }

    /**
     * X509Token uses reference (signature) or keyidentifier (encryption).
     */
    protected String getTokenReferenceModeHint(SecurityElement securityElement) {
        // Signature gives "reference", EncryptedData gives "keyidentifier"; anything else throws
        // with the default "wsse:InvalidSecurity" code.
        if (securityElement instanceof Signature) {
            return "reference";
        } else if (securityElement instanceof EncryptedData) {
            return "keyidentifier";
        } else {
            throw new WSSecurityException(null, "unknown security element");
        }
    }

    protected String getSignatureMethodHint() {
        return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
    }

    protected String getEncryptionMethodHint() {
        return "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
    }

    protected String getKeyEncryptionMethodHint() {
        return "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";
    }

    /**
     * Gets certificate from authenticated user's credentials (X509Certificate/X509CertificateChain property).
     */
    private void initReceivedCredentialsToken() {
        // Reads the current caller's received credentials, requires the WS-Security provider, then
        // loads the certificate from the user store.
        ReceivedCredentials recvCreds = Current.getInstance().getReceivedCredentials();
        if (recvCreds == null) {
            throw new WSSecurityException(null, "no received credentials");
        }
        // The credentials object is cast to Credentials for the provider name and later to
        // Principal for the user alias.
        if (!"WS-Security".equals(((Credentials) recvCreds).getProviderName())) {
            throw new WSSecurityException(null, "user was not authenticated with WS-Security provider");
        }
        try {
            String authAlias = ((Principal) recvCreds).getName();
            UserStore userStore = PStore.getInstance("").getUserStore();
            X509Certificate userCert = (X509Certificate) userStore.getUserProperty(authAlias, "X509Certificate");
            if (userCert == null) {
                // Without an X509Certificate property, the first certificate of the
                // X509CertificateChain property is used; an empty chain counts as missing.
                X509Certificate[] userCertChain = ((X509Certificate[]) userStore.getUserProperty(authAlias, "X509CertificateChain"));
                if (userCertChain != null && userCertChain.length > 0) {
                    userCert = userCertChain[0];
                }
            }
            if (userCert != null) {
                base64Value = Base64.encodeToString(userCert.getEncoded());
            } else {
                throw new WSSecurityException(null, "user " + authAlias + " does not have X509Certificate or X509CertificateChain property");
            }
        } catch (Exception e) {
            // Every failure in the try block is rewrapped here, including the WSSecurityException
            // for a missing certificate, so its message becomes that exception's toString and the
            // fault code is "wsse:InvalidSecurity".
            throw new WSSecurityException(e);
        }
    }

}
