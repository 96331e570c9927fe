// Stand-in for the engine's pool of message parts: a released part is handed out again.
package com.ixretia.wasp.soap;

import com.garnetor.util.Pool;

import org.ixretia.wasp.soap.MessagePart;

class MessagePartPool {
    private static final Pool pool = new Pool();

    static MessagePart getMessagePart() {
        MessagePart part = (MessagePart) pool.get();
        return part != null ? part : new MessagePartImpl();
    }

    static void releaseMessagePart(MessagePart part) {
        pool.release(part);
    }
}
