// Stand-in for the engine's detector of HTTP GET requests ("httpget"): a message without an XML document (the
// tokenizer is at the end of the document at once), as a GET request carries no body.
package com.ixretia.wasp.soap;

import org.garnetor.transport.InputMessage;
import org.garnetor.xml.Tokenizer;

class GETProtocolDetector implements ProtocolDetector {
    private Tokenizer tokenizer;

    public boolean canHandle(Tokenizer tokenizer, InputMessage message) {
        if (tokenizer.currentState() != Tokenizer.EOF) return false;
        this.tokenizer = tokenizer;
        return true;
    }

    public Tokenizer getTokenizer() {
        return tokenizer;
    }
}
