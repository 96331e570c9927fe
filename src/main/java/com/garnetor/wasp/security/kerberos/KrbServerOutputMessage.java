/*
 * Supplies the server-side MessageProp for wrapping responses, reading the configuration's qop and
 * privateState at each call.
 */
package com.garnetor.wasp.security.kerberos;

import org.garnetor.transport.OutputMessage;
import org.ietf.jgss.MessageProp;

public class KrbServerOutputMessage extends KrbOutputMessage {
    
    public KrbServerOutputMessage( OutputMessage message, KrbContext context, KrbConfiguration config) {
        super( message, context, config);
    }
    
    protected MessageProp getMessageProp() {
        return new MessageProp( config.qop, config.privateState);
    }
}
