// Stand-in for the engine's pushback tokenizer: gives a start token already read from the wrapped tokenizer (with
// its namespace declarations and the namespaces in scope) once more, then the wrapped tokenizer's tokens from the one
// it stands on.
package com.garnetor.soap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.xml.Attribute;
import org.garnetor.xml.DeclaredPrefixesStack;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;

/**
 * Until the first call to next, pushedBack makes every accessor answer from the saved token,
 * prefix stack and prefix map, and currentState reports START. That first call returns the wrapped
 * tokenizer's current state without advancing it. Every later call is passed straight to the
 * wrapped tokenizer.
 */
public class PushbackTokenizer extends Tokenizer {
    private final Tokenizer input;
    private final Token token;
    private final DeclaredPrefixesStack declaredPrefixes;
    private final Map prefixMap;
    private boolean pushedBack = true;

    public PushbackTokenizer(Tokenizer input, Token token, DeclaredPrefixesStack declaredPrefixes, Map prefixMap) {
        this.input = input;
        this.token = token;
        this.declaredPrefixes = declaredPrefixes;
        this.prefixMap = prefixMap;
    }

    public byte next() throws TokenizerException, IOException {
        if (pushedBack) {
            pushedBack = false;
            return input.currentState();
        }
        return input.next();
    }

    public byte currentState() {
        return pushedBack ? START : input.currentState();
    }

    public int getToken() {
        return currentState();
    }

    public void readToken(Token into) throws TokenizerException, IOException {
        if (!pushedBack) {
            input.readToken(into);
            return;
        }
        into.prefix = token.prefix;
        into.namespace = token.namespace;
        into.localName = token.localName;
        into.namespaceDeclarations = new java.util.LinkedHashMap<>(token.namespaceDeclarations);
        into.attributes = new java.util.ArrayList<>(token.attributes);
    }

    public void pushNewlyDeclaredPrefixes(DeclaredPrefixesStack stack) throws TokenizerException, IOException {
        if (!pushedBack) {
            input.pushNewlyDeclaredPrefixes(stack);
            return;
        }
        for (int i = 0; i < declaredPrefixes.used; i++) stack.push(declaredPrefixes.getPrefix(i), declaredPrefixes.getURI(i));
    }

    public Map<String, String> getCurrentPrefixMap() {
        return pushedBack ? new HashMap<String, String>(prefixMap) : input.getCurrentPrefixMap();
    }

    /** The pushed back start token has no text of its own here. */
    public String readContent() throws TokenizerException, IOException {
        return pushedBack ? "" : input.readContent();
    }

    public String getNamespace() {
        return pushedBack ? token.namespace : input.getNamespace();
    }

    public String getLocalName() {
        return pushedBack ? token.localName : input.getLocalName();
    }

    public String getAttributeValue(String namespace, String localName) {
        return pushedBack ? token.getAttributeValue(namespace, localName) : input.getAttributeValue(namespace, localName);
    }

    public int getAttributeCount() {
        return pushedBack ? token.getAttributeCount() : input.getAttributeCount();
    }

    public Attribute getAttribute(int index) {
        return pushedBack ? token.getAttribute(index) : input.getAttribute(index);
    }
}
