/*
 * Describes an X.509 certificate token for WS-Security messages. It names the certificate by alias
 * or, when built with a null alias, by the Base64-encoded certificate of the caller authenticated
 * through the WS-Security provider, read from the user store. That value and an optional password
 * become properties of the token configuration. The token also picks how a signature or encrypted
 * element refers to it, and it supplies the algorithm URIs for signing and encryption.
 */
package org.ixretia.wasp.security.ws;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.garnetor.security.pstore.PStore;
import org.garnetor.security.pstore.UserStore;
import org.garnetor.security.server.Current;
import org.garnetor.security.server.ReceivedCredentials;
import org.garnetor.util.Base64;
import org.ixretia.wasp.security.ws.conf.MessageConf;
import org.ixretia.wasp.security.ws.conf.PropertyConf;
import org.ixretia.wasp.security.ws.conf.SecurityTokenConf;

public class X509Token extends SecurityToken {

  private String alias = null;
  /**
   * Set only by initReceivedCredentialsToken, and used only while alias is null.
   */
  private String base64Value = null;
  private String password = null;

  /**
   * Leaves every field null, so getSecurityTokenConf adds no properties.
   */
  public X509Token() {
  }


  public X509Token(String alias) {
    this.alias = alias;
    // without an alias the certificate of the authenticated caller is used
    if (alias == null) {
      initReceivedCredentialsToken();
    }
  }

  /**
   * Unlike the one-argument constructor, this one never looks up received credentials, even when
   * alias is null.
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
    // Because of the else-if, alias wins over base64Value and at most one of them is sent. For
    // example, X509Token("a", "p") yields two properties: alias then password.
    if (alias != null) {
      PropertyConf propertyConf = tokenConf.newProperty();
      propertyConf.setPropertyName("alias");
      propertyConf.setPropertyValue(alias);
      properties.add(propertyConf);
    }
    else
    if (base64Value != null) {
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
    // With no properties, setProperties is never called on the configuration.
    if (properties.size() > 0) {
      tokenConf.setProperties((PropertyConf[]) properties.toArray(NULL_PROPERTY_CONF_ARRAY));
    }
    return tokenConf;
  }

  /**
   * A Signature refers to the token directly, and EncryptedData refers to it by key identifier.
   * Any other element type throws.
   */
  protected String getTokenReferenceModeHint(SecurityElement securityElement) {
    if (securityElement instanceof Signature) {
      return "reference";
    }
    if (securityElement instanceof EncryptedData) {
      return "keyidentifier";
    }
    throw new WSSecurityException(null, "unknown security element");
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


  private void initReceivedCredentialsToken() {
    ReceivedCredentials recvCreds = Current.getInstance().getReceivedCredentials();
    if (recvCreds == null) {
      throw new WSSecurityException(null, "no received credentials");
    }
    // Only callers authenticated by the provider named "WS-Security" are accepted.
    if (!"WS-Security".equals(recvCreds.getProviderName())) {
      throw new WSSecurityException(null, "user was not authenticated with WS-Security provider");
    }
    try {
      String authAlias = recvCreds.getName();
      UserStore userStore = PStore.getInstance("").getUserStore();
      // A single certificate property is preferred. Otherwise the first entry of the stored chain
      // is used, and an empty chain counts as missing.
      X509Certificate xcert = (X509Certificate)userStore.getUserProperty(authAlias, "X509Certificate");
      if (xcert == null) {
        X509Certificate xcerts[] = (X509Certificate[])userStore.getUserProperty(authAlias, "X509CertificateChain");
        if (xcerts != null && xcerts.length > 0) {
          xcert = xcerts[0];
        }
      }
      if (xcert == null) {
        throw new WSSecurityException(null, "user "+authAlias+" does not have X509Certificate or X509CertificateChain property");
      }
      base64Value = Base64.encodeToString(xcert.getEncoded());
    }
    catch(Exception ex) {
      throw new WSSecurityException(ex);
    }
  }

}
