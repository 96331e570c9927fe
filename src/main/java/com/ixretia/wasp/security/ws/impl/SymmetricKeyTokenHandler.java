/*
 * Builds symmetric key security tokens from configuration only, and refuses any such token found
 * in incoming XML. createFromConf creates a SymmetricKeyToken for the given context. It fills the
 * token's key bytes from the Base64 "encodedkey" property, sets its key algorithm from
 * "keyalgorithm", and copies the configured wsu Id when one is given. The getters report the value
 * type and element name that identify this token kind.
 */
package com.ixretia.wasp.security.ws.impl;

import com.garnetor.debug.Category;
import com.garnetor.security.util.Base64;
import com.ixretia.wasp.security.ws.SymmetricKeyToken;

import org.ixretia.wasp.security.ws.SecurityContext;
import org.ixretia.wasp.security.ws.SecurityTokenHandlerSPI;
import org.ixretia.wasp.security.ws.SecurityTokenSPI;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.PropertyConf;
import org.ixretia.wasp.security.ws.conf.SecurityTokenConf;
import org.w3c.dom.Element;

/**
 * Symmetric key token handler implementation
 */
public class SymmetricKeyTokenHandler extends SecurityTokenHandlerSPI {

    // logger
    private static final Category log = Category.getCategory("com.ixretia.wasp.security.ws.impl.SymmetricKeyTokenHandler");

    /**
     * Every call logs and throws UNSUPPORTED_SECURITY_TOKEN, so this token type is never parsed
     * from a message.
     */
    public SecurityTokenSPI createFromXML(Element constructionElement, SecurityContext securityContext) throws WSSecurityException {
        log.error("Symmetric key security token cannot be loaded from XML");
        throw WSSecurityException.UNSUPPORTED_SECURITY_TOKEN;
    }

    public String getLocalValueType() {
        return "SymmetricKey";
    }

    public SecurityTokenSPI createFromConf(SecurityTokenConf tokenConf, SecurityContext securityContext, boolean isExternal) {
        SymmetricKeyToken securityToken = new SymmetricKeyToken(securityContext, isExternal);

        PropertyConf[] props = tokenConf.getProperties();
        String encKey = WSSecurityHelper.getPropertyValue(props, "encodedkey");
        // A missing "encodedkey" property is a configuration error and aborts creation with
        // INVALID_SECURITY_TOKEN.
        if (encKey == null) {
            log.error("Symmetric key security token configuration does not specify key");
            throw WSSecurityException.INVALID_SECURITY_TOKEN;
        }
        byte[] enckey = Base64.decode(encKey.getBytes());
        securityToken.setEncodedKey(enckey);
        // Unlike the key, "keyalgorithm" is not checked; when it is absent, the null lookup result
        // is passed to the token as is.
        String keyAlg = WSSecurityHelper.getPropertyValue(props, "keyalgorithm");
        securityToken.setKeyAlgorihm(keyAlg);
        String wsuId = tokenConf.getWsuId();
        if (wsuId != null) {
            securityToken.setWsuId(wsuId);
        }
        return securityToken;
    }

    public String getLocalElementName() {
        return "SymmetricKeyToken";
    }
}
