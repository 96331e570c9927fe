// Stand-in for the engine's reader of SOAP encoding (rpc/encoded), which the plain document/literal engine does not
// read. Tokens: 0 end of input, 1 structure start, 2 structure end, 4 a simple value.
package org.garnetor.xmlrpc.encoding;

import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.MessageProcessingException;

public interface EncodingTokenizer {

    int nextToken() throws MessageProcessingException;

    int next() throws MessageProcessingException;

    int getCurrentToken();

    String getTokenName();

    String getTokenNamespaceURI();

    /** The id of the current structure (a multi-reference), or null. */
    String getID();

    void setInput(Tokenizer tokenizer, Object state);
}
