/*
 * Chooses the MessageProp used to unwrap Kerberos-protected request data on the server, deciding
 * confidentiality from the request's content type.
 */
package com.garnetor.wasp.security.kerberos;

import com.garnetor.debug.Category;

import java.io.IOException;

import org.garnetor.transport.InputMessage;
import org.ietf.jgss.MessageProp;

public class KrbServerInputMessage extends KrbInputMessage {
    private static final Category log = Category.getCategory("com.garnetor.wasp.security.kerberos.KrbServerInputMessage");

    KrbServerInputMessage( InputMessage inputMessage, KrbContext context, KrbConfiguration config) {
        super( inputMessage, context, config);
    }
    
    protected MessageProp getMessageProp() {
        try{
            // A binary content type marks the body as encrypted. intercept passes the same
            // KrbConfiguration to the output message, so this privateState also decides how the
            // response is wrapped.
            String contentType = getUnmodContentType();
            if(contentType != null && (contentType.equals( "application/octet-stream") || contentType.equals( "application/binary")))
                config.privateState = true;
            else
                config.privateState = false;
            
            return new MessageProp( config.qop, config.privateState);
        }
        catch(IOException e) {
            throw new RuntimeException("cannot get StringHeader");
        }
    }
}
