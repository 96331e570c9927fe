/*
 * Client connection that only supplies an input message, built in the constructor from the target
 * URI and a default UDDI inquiry URL; the output message and method are always null, and the
 * timeout and message setters ignore their arguments.
 */
package com.ixretia.wasp.transport.uddi;

import java.io.IOException;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;

public class UDDIConnection implements ClientConnection {

    private URI uri;
    private UDDIInputMessage inputMessage = null;

    /**
     * Any IOException from building the input message propagates from this constructor.
     */
    public UDDIConnection(URI uri, String defaultUDDIInquiryUrl) throws IOException {
        this.uri = uri;
        this.inputMessage = new UDDIInputMessage(uri, defaultUDDIInquiryUrl);
    }

    public void setTimeout(int time) throws IOException {
        return;
    }

    public InputMessage getInputMessage() {
        return inputMessage;
    }

    public void setInputMessage(InputMessage message) {
        return;
    }

    public OutputMessage getOutputMessage() {
        return null;
    }

    public void setOutputMessage(OutputMessage message) {
        return;
    }

    public TransportMethod getMethod() {
        return null;
    }

    public URI getURI() {
        return uri;
    }
}
