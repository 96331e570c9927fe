package org.ixretia.wasp.security.ws;

import com.garnetor.debug.Category;
import com.ixretia.wasp.security.ws.iface.WSSecurity;

import org.ixretia.wasp.security.ws.conf.SecurityTokenConf;
import org.w3c.dom.Element;

/**
 * SecurityTokenHandlerSPI is abstract class for creating tokens
 * from configuration or from XML.
 */
public abstract class SecurityTokenHandlerSPI {

    // default logging category
    private static Category cat = Category.getCategory(SecurityTokenHandlerSPI.class.getName());

    /**
     *  Return local value type of the token.
     */
    public abstract String getLocalValueType();

    /**
     *  Return local name of the SOAP header element.
     */
    public String getLocalElementName() {
        // The default element name. Token types that are not binary tokens override this.
        return "BinarySecurityToken";
    }
    /**
     * Create the SecurityTokenSPI from token configuration.
     */
    public abstract SecurityTokenSPI createFromConf(SecurityTokenConf securityConf, SecurityContext securityContext, boolean lenient) throws WSSecurityException;

    /**
     * Create a SecurityTokenSPI object for the security element.
     */
    public abstract SecurityTokenSPI createFromXML(Element message, SecurityContext securityContext) throws WSSecurityException;

    /**
     * Add SecurityTokenHandler into WASP WSSecurity. A null handler is ignored.
     *
     * @param securityTokenHandler instance describes processing of some token profile
     */
    public static void addSecurityTokenHandler(SecurityTokenHandlerSPI securityTokenHandler) {
        // A null handler is only logged at warn level. It is never registered and nothing is
        // thrown.
        if (securityTokenHandler == null) {
            cat.warn("Trying to add null security token handler - ignored");
        } else {
            // Registers with the instance returned by WSSecurity.getInstance(), not with a
            // per-call or per-context object.
            final WSSecurity wsSecurity = WSSecurity.getInstance();
            wsSecurity.addSecurityTokenHandler(securityTokenHandler);
        }
    }
}
