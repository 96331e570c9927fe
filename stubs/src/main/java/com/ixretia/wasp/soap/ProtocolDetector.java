// Stand-in for the engine's detector of the XML protocol of an incoming message, given the tokenizer standing on the
// message's first token; getTokenizer gives the tokenizer the message is then read with.
package com.ixretia.wasp.soap;

import org.garnetor.transport.InputMessage;
import org.garnetor.xml.Tokenizer;

interface ProtocolDetector {
    boolean canHandle(Tokenizer tokenizer, InputMessage message) throws Exception;

    Tokenizer getTokenizer();
}
