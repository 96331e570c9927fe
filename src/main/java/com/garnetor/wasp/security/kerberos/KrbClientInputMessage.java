package com.garnetor.wasp.security.kerberos;

import org.garnetor.transport.InputMessage;
import org.ietf.jgss.MessageProp;

/**
 * Unwraps the service's reply with the configured QOP and privacy flag.
 */
public class KrbClientInputMessage extends KrbInputMessage {
    public KrbClientInputMessage(InputMessage message, KrbContext context, KrbConfiguration config) {
        super(message, context, config);
    }

    protected MessageProp getMessageProp() {
        return new MessageProp(config.qop, config.privateState);
    }
}
