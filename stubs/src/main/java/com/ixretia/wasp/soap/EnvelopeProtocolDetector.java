// Stand-in for the engine's SOAP protocol detectors' common part: a message is of the protocol when its root element
// is in the protocol's envelope namespace (the root's local name is checked by the message source).
package com.ixretia.wasp.soap;

import org.garnetor.transport.InputMessage;
import org.garnetor.xml.Tokenizer;

abstract class EnvelopeProtocolDetector implements ProtocolDetector {
    private final String envelopeNamespace;
    private Tokenizer tokenizer;

    EnvelopeProtocolDetector(String envelopeNamespace) {
        this.envelopeNamespace = envelopeNamespace;
    }

    public boolean canHandle(Tokenizer tokenizer, InputMessage message) {
        if (tokenizer.currentState() != Tokenizer.START || !envelopeNamespace.equals(tokenizer.getNamespace())) return false;
        this.tokenizer = tokenizer;
        return true;
    }

    public Tokenizer getTokenizer() {
        return tokenizer;
    }
}
