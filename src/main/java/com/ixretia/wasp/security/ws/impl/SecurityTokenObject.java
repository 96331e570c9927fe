/*
 * Wraps one WS-Security token so that the shared SecurityContext can process it in either
 * direction. The element constructor picks a handler by value type and element name and parses an
 * incoming token. The configuration constructor picks a handler by the configured type and creates
 * an outgoing token. Both register the token and this object with the context, which later calls
 * doFinal. On receive, doFinal finalizes the token and records it as a received configuration. On
 * generate, it finalizes the token and, unless the token is external, prepends the token's element
 * to the security elements.
 */
package com.ixretia.wasp.security.ws.impl;

import com.garnetor.debug.Category;
import com.ixretia.wasp.security.ws.iface.WSSecurity;

import javax.xml.namespace.QName;

import org.ixretia.wasp.security.ws.SecurityContext;
import org.ixretia.wasp.security.ws.SecurityTokenHandlerSPI;
import org.ixretia.wasp.security.ws.SecurityTokenSPI;
import org.ixretia.wasp.security.ws.WSSecurityException;
import org.ixretia.wasp.security.ws.conf.OrderedElementConf;
import org.ixretia.wasp.security.ws.conf.SecurityTokenConf;
import org.w3c.dom.Element;

/**
 * Supports WS-Security security token elements
 */
public class SecurityTokenObject extends WSSecurityObject
{
    private static final Category	log = Category.getCategory ("com.ixretia.wasp.security.ws.impl.SecurityTokenObject");
    private SecurityTokenSPI   securityToken   = null;
    /**
     * Snapshot of the context's handlers. getTokenHandler searches it in array order, and the
     * first match wins.
     */
    private SecurityTokenHandlerSPI[]    tokenHandlers  = null;
    
    /**
     * The token's own wsu id, or a generated one when the token supplies none.
     */
    private String wsuId = null;
    
    private boolean isExternal;

    public SecurityTokenObject(final SecurityContext securityContext,
                               final Element element)
        throws WSSecurityException
    {
        super (securityContext, element);
        tokenHandlers = getSecurityContext ().getTokenHandlers ();
        
        String valueType = element.getAttribute ("ValueType");
        String handlerValueType = null;
        
        // for the RC namespaces the value type is taken from the # symbol on
        String wsseNamespace = securityContext.getWsseNamespace ();
        // The single-argument QName keeps the whole string as its local part, so a prefixed value
        // such as "wsse:X509v3" passes through unchanged here and getTokenHandler strips the
        // prefix later. RC namespaces instead use the fragment after '#'.
        if (!WSSecurity.RC_SECURITY_URI_LIST.contains (wsseNamespace)) {
            handlerValueType = new QName (valueType).getLocalPart ();
        } else {
            handlerValueType = WSSecurityHelper.getFragment (valueType);
        }
        // The element's local name must match as well, so two handlers that share a value type are
        // told apart by element name.
        SecurityTokenHandlerSPI tokenHandler = getTokenHandler (handlerValueType, element.getLocalName());
        securityToken = tokenHandler.createFromXML (element, securityContext);

        wsuId = securityToken.getWsuId ();
        if (wsuId == null) {
            wsuId = WSSecurityImpl.genId ();
        }
        getSecurityContext ().addSecurityToken (securityToken);

        setExternal(false);
        getSecurityContext ().addSecurityObject (this);
    }
    
    public SecurityTokenObject(final SecurityContext securityContext,
                               final OrderedElementConf configuration,
                               final boolean isExternal)
        throws WSSecurityException
    {
        super (securityContext, configuration);
        tokenHandlers = getSecurityContext ().getTokenHandlers ();
        
        SecurityTokenConf securityTokenConf = (SecurityTokenConf)configuration;
        String valueType = securityTokenConf.getType();
        SecurityTokenHandlerSPI tokenHandler = getTokenHandler (valueType, null);
        // getTokenHandler returns null only when the type is null, because the local name is
        // passed as null here. A configuration without a type therefore ends with
        // UNSUPPORTED_SECURITY_TOKEN.
        if (tokenHandler == null) {
          log.error( "No security token handler found for the value type : "+valueType);
          throw WSSecurityException.UNSUPPORTED_SECURITY_TOKEN;
        }
        securityToken = tokenHandler.createFromConf (securityTokenConf, securityContext, isExternal);
        
        wsuId = securityToken.getWsuId ();
        if (wsuId == null) {
            wsuId = WSSecurityImpl.genId ();
        }

        getSecurityContext ().addSecurityToken (securityToken);
        setExternal(isExternal);
        getSecurityContext ().addSecurityObject (this);
    }
    
    public void doFinal ()
        throws WSSecurityException
    {
      // mode 1: incoming message, otherwise outgoing
      if (getMode () == PM_RECEIVE) {
        // The token is added to the context again before the handler finalizes it in PM_RECEIVE
        // mode.
        this.getSecurityContext ().addSecurityToken (securityToken);
        securityToken.doFinal (SecurityTokenSPI.PM_RECEIVE);
        
        // Reuses the configuration the handler built while parsing, or makes a blank one from the
        // message configuration. It then overwrites the type and wsu id with what the token and
        // its element report.
        SecurityTokenConf tokenConf = securityToken.getReceivedConf ();
        if (tokenConf == null) {
            tokenConf = this.getSecurityContext ().getMessageConf ().newSecurityToken ();
        }

        tokenConf.setType (securityToken.getType ());
        tokenConf.setWsuId (WSSecurityHelper.getWsuIdFromElement (securityToken.getElement ()));
        this.getSecurityContext ().addReceivedSecurityTokenConf (tokenConf);
      } else {

        securityToken.doFinal (SecurityTokenSPI.PM_GENERATE);
        // External tokens stay registered, and their element is not prepended. Other tokens are
        // prepended, then removed from the context together with this object.
        if (!getExternal()) {
            this.getSecurityContext ().prependSecurityElement (securityToken.getElement ());
            this.getSecurityContext ().removeSecurityObject (this);
            this.getSecurityContext ().removeSecurityToken (securityToken);
        }
      }
    }
   
    public String getWsuId ()
    {
        return wsuId;
    }
    
    /**
     * Returns null when both inputs are null. Otherwise it returns the first handler whose local
     * value type and element name both match, treating a null or empty input as a wildcard, and
     * throws UNSUPPORTED_SECURITY_TOKEN when none matches.
     */
    private SecurityTokenHandlerSPI getTokenHandler (String valueType, String localName)
        throws WSSecurityException
    {
        if (valueType == null && localName == null) {
            return null;
        }
        // Drops everything up to the first colon: "wsse:X509v3" gives pos 5 and then "X509v3". A
        // value that ends in the colon, such as "abc:", is left whole because nothing follows it.
        int pos = valueType == null ? -1 : valueType.indexOf (':');
        if (pos != -1) {
            pos++;
            if (valueType.length () > pos) {
                valueType = valueType.substring (pos);
            }
        }
        for (int i = 0; i < tokenHandlers.length; i++) {
            SecurityTokenHandlerSPI tokenHandler = tokenHandlers[i];
            if (valueType == null || valueType.equals ("") || valueType.equals (tokenHandler.getLocalValueType ())) {
                if (localName == null || localName.equals ("") || localName.equals (tokenHandler.getLocalElementName ())) {
                    return tokenHandler;
                }
            }
        }
        log.error( "Unable to find handler for security token, " +
            "valueType : "+valueType+", localName : "+localName);
        throw WSSecurityException.UNSUPPORTED_SECURITY_TOKEN;
    }
    
    public SecurityTokenSPI getSecurityToken ()
    {
        return securityToken;
    }
    
    /**
     * True only for tokens from the configuration constructor with isExternal set. doFinal then
     * leaves their element out of the message and keeps them registered.
     */
    public boolean getExternal ()
    {
        return isExternal;
    }
    
    public void setExternal (boolean isExternal)
    {
        this.isExternal = isExternal;
    }
}
