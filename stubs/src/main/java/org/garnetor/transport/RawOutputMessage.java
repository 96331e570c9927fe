// Stand-in for the server core's raw output message: a wrapper that handles the message body as plain bytes.
package org.garnetor.transport;

public class RawOutputMessage extends OutputMessageWrapper {
    public RawOutputMessage(OutputMessage message) {
        super(message);
    }
}
