/*
 * Groups a string into tokens on demand, holding at most one pending token so callers can look at
 * the next token before taking it. checkNextToken and hasNextToken only look; getNextToken takes
 * the token and fails when it is absent or of another kind.
 */
package org.garnetor.wasp.serialization.xsdbuiltin;

import java.io.IOException;
import java.io.StringReader;

/**
 * Splits a date, time or duration string into tokens: digit runs, letters and the signs
 * "-", "+", ":" and ".".
 */
class TokenManager {

    private final StringReader reader;
    private DateTimeToken next;
    /**
     * -2 means no character is buffered; -1 is the reader's end of input.
     */
    private int lookahead = -2;

    TokenManager(StringReader sr) {
        reader = sr;
    }

    private int peekChar() throws IOException {
        if (lookahead == -2) lookahead = reader.read();
        return lookahead;
    }

    private DateTimeToken peek() throws DateTimeException {
        // A token read but not yet taken is returned again without touching the reader.
        if (next != null) return next;
        try {
            int c = peekChar();
            if (c == -1) return null;
            lookahead = -2;
            if (Character.isDigit((char) c)) {
                StringBuffer digits = new StringBuffer().append((char) c);
                // Digits run together into one token, so "2024" is a single NUMBER and the first
                // non-digit stays buffered.
                while (peekChar() != -1 && Character.isDigit((char) peekChar())) {
                    digits.append((char) lookahead);
                    lookahead = -2;
                }
                next = new DateTimeToken(DateTimeTokenType.NUMBER, digits.toString());
            } else if (c == '-') {
                next = new DateTimeToken(DateTimeTokenType.MINUS, "-");
            } else if (c == '+') {
                next = new DateTimeToken(DateTimeTokenType.PLUS, "+");
            } else if (c == ':') {
                next = new DateTimeToken(DateTimeTokenType.COLON, ":");
            } else if (c == '.') {
                next = new DateTimeToken(DateTimeTokenType.DOT, ".");
            } else if (Character.isLetter((char) c)) {
                next = new DateTimeToken(DateTimeTokenType.LETTER, String.valueOf((char) c));
            } else {
                // The bad character stays buffered, so each later look fails on it again.
                lookahead = c;
                throw new DateTimeException("Unexpected character '" + (char) c + "'");
            }
            return next;
        } catch (IOException e) {
            throw new DateTimeException(e.toString());
        }
    }

    public boolean checkNextToken(DateTimeTokenType type) {
        try {
            DateTimeToken token = peek();
            return token != null && token.type.equals(type);
        } catch (DateTimeException e) {
            // A tokenizing error counts as no match; it resurfaces from the next getNextToken or
            // hasNextToken.
            return false;
        }
    }

    /** The next token, which must be of the given type. */
    public DateTimeToken getNextToken(DateTimeTokenType tokenType) throws DateTimeException {
        DateTimeToken token = peek();
        if (token == null) throw new DateTimeException("Missing " + tokenType);
        if (!token.type.equals(tokenType)) throw new DateTimeException("Expected " + tokenType + ", found " + token.value);
        // Clearing the pending token is what consumes it.
        next = null;
        return token;
    }

    public boolean hasNextToken() throws Exception {
        return peek() != null;
    }
}
