/*
 * Client-side output wrapper that gives KrbOutputMessage GSS message properties built from the
 * configured quality of protection and privacy flag.
 */
package com.garnetor.wasp.security.kerberos;

import org.garnetor.transport.OutputMessage;
import org.ietf.jgss.MessageProp;

public class KrbClientOutputMessage extends KrbOutputMessage {
    public KrbClientOutputMessage(OutputMessage message, KrbContext context,
		KrbConfiguration config) {
        super(message, context, config);
    }

    protected MessageProp getMessageProp() {
        return new MessageProp(super.config.qop, super.config.privateState);
    }
}
