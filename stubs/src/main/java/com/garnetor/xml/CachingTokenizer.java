// Stand-in for the server core's caching tokenizer: fillCache() copies the element another tokenizer stands on
// (its START up to its END, moving that tokenizer onto the END) and reads it again on its own, from the START,
// with the namespaces in scope there; EOF follows the element's END.
package com.garnetor.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;

public class CachingTokenizer extends ReaderTokenizer {
    private final Tokenizer source;

    public CachingTokenizer(Tokenizer source) {
        super(new ArrayList<>());
        this.source = source;
    }

    public void fillCache() throws TokenizerException, IOException {
        events.clear();
        if (source.currentState() != START) throw new TokenizerException("The tokenizer is not on a start element");
        List<Map<String, String>> scopes = new ArrayList<>();
        scopes.add(source.getCurrentPrefixMap());
        int depth = 0;
        byte state = START;
        do {
            Event e = new Event();
            e.state = state;
            if (state == START) {
                e.element = new Token();
                source.readToken(e.element);
                if (depth > 0) {
                    Map<String, String> scope = new HashMap<>(scopes.get(scopes.size() - 1));
                    scope.putAll(e.element.namespaceDeclarations);
                    scopes.add(scope);
                }
                e.inScope = scopes.get(scopes.size() - 1);
                depth++;
            } else if (state == END) {
                depth--;
                e.inScope = depth > 0 ? scopes.remove(scopes.size() - 1) : scopes.get(0);
            } else if (state == CONTENT) {
                e.text = source.readContent();
            }
            events.add(e);
            if (depth == 0) break;
            state = source.next();
        } while (state != EOF);
        Event end = new Event();
        end.state = EOF;
        events.add(end);
        next(); // stands on the cached START
    }
}
