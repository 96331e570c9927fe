// Stand-in for the server core's canonicalizer of tokens: the element (or text) a tokenizer stands on and all
// that follows up to the end of its document, in the canonical form of XML C14N (inclusive, or exclusive with
// toC14nExcCanonicalForm): start tags with their namespace declarations (those not already in force in the
// output; on the first element all in scope when asked) and attributes sorted, text and attribute values
// escaped, UTF-8.
package org.garnetor.xml;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

public class TokenizerResolver {

    /** The namespace declarations in force in the output, one level per open element. */
    public static class PrefixesStack {
        private final Stack<Map<String, String>> levels = new Stack<>();
        boolean exclusive;
        List<String> inclusivePrefixes = new ArrayList<>();

        /** The URI the prefix ("" the default namespace) is declared with in the output, or null. */
        public String lookup(String prefix) {
            for (int i = levels.size() - 1; i >= 0; i--)
                if (levels.get(i).containsKey(prefix)) return levels.get(i).get(prefix);
            return null;
        }

        public void registerPrefixes(Map<String, String> declared) {
            levels.push(declared);
        }

        public void unregisterPrefixes() {
            if (!levels.isEmpty()) levels.pop();
        }
    }

    public static byte[] toCanonicalForm(Tokenizer source, boolean addAncestorPrefix) throws TokenizerException, IOException {
        return canonicalize(source, addAncestorPrefix, new PrefixesStack());
    }

    /** Exclusive canonicalization: only the namespaces the elements and attributes use (and the given prefixes). */
    public static byte[] toC14nExcCanonicalForm(Tokenizer source, String[] inclusivePrefixes) throws TokenizerException, IOException {
        PrefixesStack prefixes = new PrefixesStack();
        prefixes.exclusive = true;
        if (inclusivePrefixes != null) prefixes.inclusivePrefixes.addAll(Arrays.asList(inclusivePrefixes));
        return canonicalize(source, true, prefixes);
    }

    private static byte[] canonicalize(Tokenizer source, boolean addAncestorPrefix, PrefixesStack registeredPrefixes)
            throws TokenizerException, IOException {
        StringBuilder result = new StringBuilder();
        Token token = new Token();
        byte state = source.currentState();
        if (state != Tokenizer.START && state != Tokenizer.CONTENT)
            throw new TokenizerException("Source must be in START_TOKEN or CONTENT state");
        Stack tokenNames = new Stack();
        boolean first = addAncestorPrefix;
        while (state != Tokenizer.EOF) {
            switch (state) {
            case Tokenizer.START:
                source.readToken(token);
                result.append(engineCanonicalizeStartToken(source, token, registeredPrefixes, tokenNames, first));
                first = false;
                break;
            case Tokenizer.END:
                if (tokenNames.isEmpty()) return result.toString().getBytes(StandardCharsets.UTF_8);
                result.append("</").append(tokenNames.pop()).append('>');
                registeredPrefixes.unregisterPrefixes();
                break;
            case Tokenizer.CONTENT:
                result.append(normalizeText(source.readContent()));
                break;
            default:
                break;
            }
            state = source.next();
        }
        return result.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The canonical start tag of the token; its name is pushed on tokenNames and its rendered declarations on
     * the prefixes. The first element of a canonicalized part gets the namespaces in scope, not only its own.
     */
    protected static String engineCanonicalizeStartToken(Tokenizer source, Token token, PrefixesStack registeredPrefixes,
            Stack tokenNames, boolean addAncestorPrefix) {
        String elementPrefix = token.prefix == null ? "" : token.prefix;
        String name = elementPrefix.isEmpty() ? token.localName : elementPrefix + ":" + token.localName;
        tokenNames.push(name);
        Map<String, String> candidates = new HashMap<>(token.namespaceDeclarations);
        if (addAncestorPrefix) {
            Map<String, String> inScope = source.getCurrentPrefixMap();
            inScope.putAll(token.namespaceDeclarations);
            candidates = inScope;
        }
        if (registeredPrefixes.exclusive) {
            // only the prefixes the element and its attributes use
            Map<String, String> used = new HashMap<>();
            Map<String, String> inScope = source.getCurrentPrefixMap();
            inScope.putAll(token.namespaceDeclarations);
            List<String> prefixes = new ArrayList<>(registeredPrefixes.inclusivePrefixes);
            prefixes.add(elementPrefix);
            for (Attribute a : token.attributes) if (!a.prefix.isEmpty()) prefixes.add(a.prefix);
            for (String p : prefixes) if (inScope.containsKey(p)) used.put(p, inScope.get(p));
            candidates = used;
        }
        Map<String, String> rendered = new TreeMap<>();
        for (Map.Entry<String, String> d : candidates.entrySet()) {
            String inForce = registeredPrefixes.lookup(d.getKey());
            String uri = d.getValue() == null ? "" : d.getValue();
            if (d.getKey().isEmpty() && uri.isEmpty() && (inForce == null || inForce.isEmpty())) continue;
            if (!uri.equals(inForce)) rendered.put(d.getKey(), uri);
        }
        registeredPrefixes.registerPrefixes(rendered);
        StringBuilder b = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> d : rendered.entrySet()) {
            b.append(d.getKey().isEmpty() ? " xmlns" : " xmlns:" + d.getKey());
            b.append("=\"").append(escapeAttribute(d.getValue())).append('"');
        }
        List<Attribute> attributes = new ArrayList<>(token.attributes);
        attributes.sort((x, y) -> x.uri.equals(y.uri) ? x.localName.compareTo(y.localName) : x.uri.compareTo(y.uri));
        for (Attribute a : attributes) {
            b.append(' ').append(a.prefix.isEmpty() ? a.localName : a.prefix + ":" + a.localName);
            b.append("=\"").append(escapeAttribute(a.value)).append('"');
        }
        return b.append('>').toString();
    }

    /** Text in its canonical form: &amp;, &lt;, &gt; and carriage returns escaped. */
    protected static String normalizeText(String text) {
        StringBuilder b = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&': b.append("&amp;"); break;
            case '<': b.append("&lt;"); break;
            case '>': b.append("&gt;"); break;
            case '\r': b.append("&#xD;"); break;
            default: b.append(c);
            }
        }
        return b.toString();
    }

    private static String escapeAttribute(String value) {
        StringBuilder b = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
            case '&': b.append("&amp;"); break;
            case '<': b.append("&lt;"); break;
            case '"': b.append("&quot;"); break;
            case '\t': b.append("&#x9;"); break;
            case '\n': b.append("&#xA;"); break;
            case '\r': b.append("&#xD;"); break;
            default: b.append(c);
            }
        }
        return b.toString();
    }
}
