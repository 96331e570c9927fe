package com.ixretia.wasp.security.ws.impl;

import com.garnetor.debug.Category;
import com.garnetor.security.util.Base64;
import org.apache.xml.security.exceptions.XMLSecurityException;
import com.ixretia.wasp.security.ws.X509SecurityToken;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.garnetor.security.jaas.NamePasswordCredential;
import org.garnetor.security.jaas.PrivateKeyCertsCredential;
import org.ixretia.wasp.security.ws.SecurityContext;
import org.ixretia.wasp.security.ws.SecurityTokenHandlerSPI;
import org.ixretia.wasp.security.ws.SecurityTokenSPI;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.SecurityTokenConf;
import org.w3c.dom.Element;

/**
 * X509 security token handler
 *
 * @see com.ixretia.wasp.security.ws.X509SecurityToken
 */

public class X509SecurityTokenHandler extends SecurityTokenHandlerSPI {

    /** Category instance used for logging */
    private static final Category log =
            Category.getCategory("com.ixretia.wasp.security.ws.impl.X509SecurityTokenHandler");

    /**
     * Creates X509 security token based on passed XML Element
     *
     * @param constructionElement X509 token object representation in
     * XML structure
     * @return X509 security token, or null if it cannot be constructed
     */
    public SecurityTokenSPI createFromXML(Element constructionElement, SecurityContext securityContext)
            throws WSSecurityException {
        // A parse failure is logged and null is returned instead of an exception, so callers must
        // handle null.
        X509SecurityToken securityToken = null;
        try {
            securityToken = new X509SecurityToken(constructionElement, securityContext);
        } catch (XMLSecurityException e) {
            log.error("",e);
            // FIXME distinguish invalid signature
            return null;
        
        } return securityToken;
    }

    /**
     * Returns local name of the X509 token URI
     * @return X509 security token URI local part
     */
    public String getLocalValueType() {
        return "X509v3";
    }

    public SecurityTokenSPI createFromConf(SecurityTokenConf tokenConf, SecurityContext securityContext, boolean external) {

        // A base64Certificate property takes precedence over alias and password, which are then
        // ignored.
        String encodedCert = WSSecurityHelper.getPropertyValue(tokenConf.getProperties(), "base64Certificate");
        String name = WSSecurityHelper.getPropertyValue(tokenConf.getProperties(), "alias");
        String password = WSSecurityHelper.getPropertyValue(tokenConf.getProperties(), "password");
        PrivateKeyCertsCredential pkcCred = null;

        if (encodedCert != null) {
            try {
                CertificateFactory cFact = CertificateFactory.getInstance("X509");
                // The text is Base64 of ASCII bytes. A certificate that is not X.509 surfaces as
                // ClassCastException.
                X509Certificate cert = (X509Certificate) cFact.generateCertificate(new ByteArrayInputStream(Base64.decode(encodedCert.getBytes("US-ASCII"))));

                // Matching a current credential by certificate equality picks up its private key
                // as well. Without a match, the credential holds only the certificate and a null
                // key.
                PrivateKeyCertsCredential[] pkcCreds = (PrivateKeyCertsCredential[]) WSSecurityHelper.getCurrentCredentials(PrivateKeyCertsCredential.class);
                for (int i=0;i<pkcCreds.length;i++) {
                    if (cert.equals(pkcCreds[i].getCertificate())) {
                        pkcCred = pkcCreds[i];
                        break;
                    }
                }

                // we have never seen this certificate - just creating credential holding it
                if (pkcCred==null)pkcCred = new PrivateKeyCertsCredential(null,new X509Certificate[]{cert});

            }
            catch(ClassCastException e){

                log.error("Decoding certificate for token failed:", e);
                throw WSSecurityException.INVALID_SECURITY_TOKEN;

            }
            catch (CertificateException e) {

                log.error("Decoding certificate for token failed:", e);
                throw WSSecurityException.INVALID_SECURITY_TOKEN;

            } catch (UnsupportedEncodingException e) {

                log.error("Decoding certificate for token failed:", e);
                throw WSSecurityException.INVALID_SECURITY_TOKEN;

            }
        }
        else
        {
            NamePasswordCredential npCred = null;
            // An alias alone is enough, and password may be null here.
            if (name != null) npCred = new NamePasswordCredential(name, password);

            // The order of credentials to be used:
            //  1. if alias is given, create the credential from alias and password
            //  2. otherwise use the current private key credentials
            //  3. otherwise create the credential from the current name/password credentials


            if (pkcCred == null)
            {
                // Current credentials are consulted only when no alias is configured. The first
                // private key credential is used, or failing that the first name/password
                // credential.
                if (npCred == null) {
                    PrivateKeyCertsCredential[] pkcCreds = (PrivateKeyCertsCredential[])
                            WSSecurityHelper.getCurrentCredentials(PrivateKeyCertsCredential.class);

                    if (pkcCreds.length > 0) {
                        pkcCred = pkcCreds[0];
                    } else { // we have no luck with private key credentials, try password
                        NamePasswordCredential[] npCreds = (NamePasswordCredential[])
                                WSSecurityHelper.getCurrentCredentials(NamePasswordCredential.class);

                        if (npCreds.length > 0) {
                            npCred = npCreds[0];
                        }
                    }
                }

                if (pkcCred == null && npCred != null) {
                    // there is name password credential, use it
                    // after this following code will use it
                    pkcCred = WSSecurityHelper.createPrivateKeyCertsCredentials(
                            npCred.getName(), npCred.getPassword(), (InternalWSSecurityContext)securityContext);
                }
            }
        }

        // Reached when no configured or current credential could be found or converted.
        if (pkcCred == null) {
            log.error("Cannot get PrivateKeyCertCredentail (certificate and optionaly private key) for X509 Security token; wsuId="
                    + tokenConf.getWsuId());
            throw WSSecurityException.INVALID_SECURITY_TOKEN;
        }

        X509Certificate certificate = pkcCred.getCertificate();
        // The private key may be null for a credential that holds only a certificate.
        PrivateKey privateKey = pkcCred.getPrivateKey();
        X509SecurityToken securityToken = null;
        try {
            securityToken = new X509SecurityToken(securityContext, certificate, privateKey, external);
        } catch (XMLSecurityException e) {
            log.error("",e);
            // FIXME distinguish invalid signature
            throw WSSecurityException.INVALID_SECURITY_TOKEN;
        }
        String wsuId = tokenConf.getWsuId();
        // The token's wsuId is overridden only when one is configured.
        if (wsuId !=null) securityToken.setWsuId(wsuId);
        return securityToken;
    }
}
