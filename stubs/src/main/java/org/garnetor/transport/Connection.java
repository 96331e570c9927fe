// Stand-in for the server core's transport connection: one request with its input and output messages.
package org.garnetor.transport;

public interface Connection {
    URI getURI();

    TransportMethod getMethod();

    InputMessage getInputMessage();

    void setInputMessage(InputMessage message);

    OutputMessage getOutputMessage();

    void setOutputMessage(OutputMessage message);
}
