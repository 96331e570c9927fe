// Stand-in for the engine's WS-Addressing headers of a message (call context "addressing.input"/"addressing.output").
package org.ixretia.wasp.addressing;

public class AddressingHeaders {
    public EndpointReference to;
    public EndpointReference replyTo;
    public EndpointReference faultTo;
}
