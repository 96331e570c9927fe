// Stand-in for the engine's caching reader of SOAP encoding: fill() copies the structure another encoding tokenizer
// stands on (its tokens up to the structure's end, moving that tokenizer past it) and reads it again on its own.
package com.garnetor.wasp;

import java.util.ArrayList;
import java.util.List;

import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

public class CachedEncodingTokenizer implements EncodingTokenizer {
    /** Token, name, namespace and id of each cached token. */
    private final List tokens = new ArrayList();
    private int position;

    /** Copies the tokens from the current one to the end of its structure (1 starts a structure, 2 ends one). */
    public void fill(EncodingTokenizer source) throws MessageProcessingException {
        tokens.clear();
        position = 0;
        int depth = 0;
        int token = source.getCurrentToken();
        do {
            tokens.add(new Object[] {token, source.getTokenName(), source.getTokenNamespaceURI(), source.getID()});
            if (token == 1) depth++;
            else if (token == 2) depth--;
            token = source.next();
        } while (depth > 0 && token != 0);
    }

    private Object[] current() {
        return position < tokens.size() ? (Object[]) tokens.get(position) : new Object[] {0, null, null, null};
    }

    public int nextToken() throws MessageProcessingException {
        return next();
    }

    public int next() throws MessageProcessingException {
        if (position < tokens.size()) position++;
        return getCurrentToken();
    }

    public int getCurrentToken() {
        return (Integer) current()[0];
    }

    public String getTokenName() {
        return (String) current()[1];
    }

    public String getTokenNamespaceURI() {
        return (String) current()[2];
    }

    public String getID() {
        return (String) current()[3];
    }

    /** The cached tokens come from fill() only. */
    public void setInput(Tokenizer tokenizer, Object state) {
        throw new UnsupportedOperationException("A cached encoding tokenizer reads what fill() copied");
    }
}
