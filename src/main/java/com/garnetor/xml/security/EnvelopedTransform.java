package com.garnetor.xml.security;

import com.garnetor.wasp.Constants;

import java.io.IOException;
import java.util.Stack;

import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.TokenizerResolver;
import org.garnetor.xml.security.ReferencedData;
import org.garnetor.xml.security.SignatureException;
import org.garnetor.xml.security.Transform;

/**
 * Transform for the enveloped-signature URI. It re-serializes the referenced data with every
 * xmldsig Signature element left out, so the digest never covers the signature that contains it.
 */
public class EnvelopedTransform extends Transform {
    public EnvelopedTransform() {
        super("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
    }

    @Override
    public ReferencedData transform(ReferencedData input)
            throws SignatureException {
        try {
            org.garnetor.xml.Tokenizer tokenizer = input.getTokenizer();
            // Passing true means only the first start element is canonicalized with its ancestor
            // prefixes; later elements are not.
            byte[] output = EnvelopedTransformResolver.toCanonicalForm(tokenizer, true);
            return new ReferencedData(output);
        }
        catch (SignatureException ex) {
            // A SignatureException is rethrown unchanged so it is not wrapped twice. Any other
            // exception is wrapped with its cause kept, and a null message is shown as empty.
            throw ex;
        }
        catch (Exception ex) {
            throw new SignatureException("transformation error " + (ex.getMessage() == null ? "" : ex.getMessage()), ex);
        }
    }

    private static class EnvelopedTransformResolver extends TokenizerResolver {

        /**
         * Canonicalize the source tokens for ancestor prefixes. Signature should be jumped over
         * while tokenizing
         *
         * @param source
         *            The incoming token
         * @return result of the canonicalization.
         * @throws TokenizerException
         * @exception IOException
         */
        public static byte[] toCanonicalForm(Tokenizer source, boolean addAncestorPrefix) throws TokenizerException, IOException {
            String result = "";
            Token token = new Token();
            // Only a start element or text content is accepted as the starting position; anything
            // else fails before any output is built.
            byte state = source.currentState();
            // 2 = START_TOKEN, 4 = CONTENT
            if (state != 2 && state != 4) {
                throw new TokenizerException("Source must be in START_TOKEN or CONTENT state");
            }
            PrefixesStack registeredPrefixes = new PrefixesStack();
            Stack tokenNames = new Stack();

            // A Signature at the starting position is skipped before deciding whether the first
            // start element gets ancestor prefixes.
            state = jumpOverSig(source);
            // jump over the signature since it isn't a part of the canonicalized
            // form
            if (addAncestorPrefix && state == 2) {
                source.readToken(token);
                // process the first token only if it is in the START_TOKEN
                // state. If the context does not exists -just do nothing
                // (i.e. fall throw to the next state)
                result += engineCanonicalizeStartToken(source, token,
                        registeredPrefixes, tokenNames, true);
                state = source.next();
            }
            // Runs until the tokenizer reports state 1. State 3 pops the name pushed by the
            // matching start element and unregisters its prefixes, so start and end tags stay
            // balanced. Other states write nothing.
            while (state != 1) {
                switch (state) {
                case 2:
                    source.readToken(token);
                    result += engineCanonicalizeStartToken(source, token,
                            registeredPrefixes, tokenNames, false);
                    break;
                case 3:
                    // end of an element
                    String elementName = (String) tokenNames.pop();
                    result += "</" + elementName + ">";
                    registeredPrefixes.unregisterPrefixes();
                    break;
                case 4:
                    result += normalizeText(source.readContent());
                    break;
                default:
                    break;
                }
                state = source.next();
                // Skips any Signature reached after advancing, at any depth.
                state = jumpOverSig(source);
            }
            // Text is collected as a String and encoded to UTF-8 once, at the end.
            return result.getBytes(Constants.UTF_8);
        }

        /**
         * Jumps over the signature that the <code>source</code> is sitting on.
         *
         * @param source
         * @throws TokenizerException
         * @throws IOException
         */
        private static byte jumpOverSig(Tokenizer source)
                throws TokenizerException, IOException {
            // Only a start element can begin a Signature, so other states are returned as they
            // are.
            if (source.currentState() != 2) {
                return source.currentState();
            }
            boolean isTokSig = false;
            loop:
            if (source.getLocalName().equals("Signature")) {
                String namespace = source.getNamespace();
                if (namespace == null
                        || !namespace.equals("http://www.w3.org/2000/09/xmldsig#")) {
                    // this is not signature but some other tag
                    break loop;
                }
                isTokSig = true;
                // One-element array so TokenizerUtil.tokenizerNext can update the nesting depth
                // through it. A negative depth stops the skip.
                int tokenNesting[] = {0};
                do {
                    if (tokenNesting[0] < 0) {
                        // there was tokenizer exception and we cannot
                        // canonicalize the signature to strip it down from
                        // the signature. we will try to proceed as if there
                        // is no signature tag
                        break loop;
                    }
                    TokenizerUtil.tokenizerNext(source, tokenNesting);
                }
                // Stops at an end tag whose depth is back to 0, which is the Signature's own end
                // tag. The next call then moves past it.
                while (tokenNesting[0] != 0
                        || source.currentState() != 3);
                source.next();
            }

            // Recursion skips further Signature elements that follow directly after this one.
            if (isTokSig) {
                jumpOverSig(source);
            }
            return source.currentState();
        }
    }
}
