// Stand-in for the server core's XML tokenizer error.
package org.garnetor.xml;

public class TokenizerException extends Exception {
    public TokenizerException(String message) {
        super(message);
    }
}
