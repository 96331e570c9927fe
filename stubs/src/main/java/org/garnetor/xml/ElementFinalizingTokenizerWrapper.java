// Stand-in for the tokenizer wrapper that reads another tokenizer's tokens and, after its end, the END of an element
// (the element the tokens are the content of), then EOF.
package org.garnetor.xml;

import java.io.IOException;

import org.w3c.dom.Element;

public class ElementFinalizingTokenizerWrapper extends Tokenizer {
    protected Tokenizer inner;
    private final Element finalized;
    private boolean onFinalEnd;
    private boolean done;

    public ElementFinalizingTokenizerWrapper(Tokenizer inner, Element finalized) {
        this.inner = inner;
        this.finalized = finalized;
    }

    /** The wrapped tokenizer, before its first token is read. */
    protected Tokenizer inner() throws TokenizerException, IOException {
        return inner;
    }

    public byte next() throws TokenizerException, IOException {
        if (onFinalEnd || done) {
            onFinalEnd = false;
            done = true;
            return EOF;
        }
        byte state = inner().next();
        if (state == EOF && finalized != null) {
            onFinalEnd = true;
            return END;
        }
        return state;
    }

    public byte currentState() {
        if (done) return EOF;
        if (onFinalEnd) return END;
        return inner == null ? 0 : inner.currentState();
    }

    public int getToken() {
        return currentState();
    }

    public Element getCurrentElement() {
        return onFinalEnd ? finalized : inner.getCurrentElement();
    }

    public String getNamespace() {
        return onFinalEnd ? finalized.getNamespaceURI() : inner.getNamespace();
    }

    public String getLocalName() {
        return onFinalEnd ? finalized.getLocalName() : inner.getLocalName();
    }

    public void readToken(Token token) throws TokenizerException, IOException {
        inner.readToken(token);
    }

    public void skipElement() {
        inner.skipElement();
    }

    public String readContent() throws TokenizerException, IOException {
        return inner.readContent();
    }

    public String getAttributeValue(String namespace, String localName) {
        return inner.getAttributeValue(namespace, localName);
    }

    public int getAttributeCount() {
        return inner.getAttributeCount();
    }

    public Attribute getAttribute(int index) {
        return inner.getAttribute(index);
    }
}
