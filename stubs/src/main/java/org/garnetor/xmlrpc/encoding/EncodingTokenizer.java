// Stand-in for the engine's reader of SOAP encoding (rpc/encoded), which the plain document/literal engine does not
// read.
package org.garnetor.xmlrpc.encoding;

import org.garnetor.xmlrpc.MessageProcessingException;

public interface EncodingTokenizer {

    int nextToken() throws MessageProcessingException;
}
