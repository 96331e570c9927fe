// Stand-in for the tokenizer's pool of Token objects.
package com.garnetor.xml;

import java.util.ArrayList;
import java.util.List;

import org.garnetor.xml.Token;

public class TokenPool {
    private static final List free = new ArrayList();

    public static synchronized Token getToken() {
        return free.isEmpty() ? new Token() : (Token) free.remove(free.size() - 1);
    }

    public static synchronized void releaseToken(Token token) {
        free.add(token);
    }
}
