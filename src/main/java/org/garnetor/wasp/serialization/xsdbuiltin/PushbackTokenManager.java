package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.StringReader;
import java.util.LinkedList;

/**
 * Pushed-back tokens are served before the underlying stream, in the order they were pushed
 * (addLast, then removeFirst).
 */
class PushbackTokenManager extends TokenManager {

    private java.util.LinkedList pushBackedTokens = new LinkedList();

    PushbackTokenManager(StringReader sr) {
        super(sr);
    }

    public void pushBack(DateTimeToken token) {
        pushBackedTokens.addLast(token);
    }

    /**
     * Checks if the first next token is of the specified type.
     *
     * @param type type of token to be checked for
     * @return true if first next token is the same as <code>type</code>; false otherwise
     */
    public boolean checkNextToken(DateTimeTokenType type) {

        if (pushBackedTokens.size() == 0) {

            return super.checkNextToken(type);

        } else {

            DateTimeToken tok = (DateTimeToken) pushBackedTokens.getFirst();
            // This peeks at the oldest pushed-back token without consuming it.
            return tok.type.equals(type);

        }

    }

    public DateTimeToken getNextToken(DateTimeTokenType tokenType) throws DateTimeException {

        if (pushBackedTokens.size() != 0) {
            // For a pushed-back token the requested tokenType is not checked. Callers should
            // confirm the type with checkNextToken first.
            return (DateTimeToken) pushBackedTokens.removeFirst();
        } else {
            return super.getNextToken(tokenType);
        }

    }

    public boolean hasNextToken() throws Exception {

        if (pushBackedTokens.size() == 0) {
            return super.hasNextToken();
        } else {
            return true;
        }

    }

}
