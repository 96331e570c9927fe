// Stand-in for the server core's raw input message: a wrapper that handles the message body as plain bytes.
package org.garnetor.transport;

public class RawInputMessage extends InputMessageWrapper {
    public RawInputMessage(InputMessage message) {
        super(message);
    }
}
