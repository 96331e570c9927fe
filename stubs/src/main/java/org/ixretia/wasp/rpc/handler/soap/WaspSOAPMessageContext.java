// Stand-in for the server core's SOAP message context of the JAX-RPC handlers: the message (null when a handler
// dropped it) and the call's properties.
package org.ixretia.wasp.rpc.handler.soap;

import javax.xml.rpc.handler.soap.SOAPMessageContext;

public interface WaspSOAPMessageContext extends SOAPMessageContext {
}
