// Stand-in for the engine's envelope cache entry: prepares the tokenizer of an incoming envelope. The plain engine
// caches none, so the tokenizer reads the stream and stands on its first token.
package com.garnetor.soap;

import java.io.IOException;
import java.io.InputStream;

import com.garnetor.xml.ReaderTokenizer;

import org.garnetor.xml.TokenizerException;

public class EnvelopeInCache {
    public static void prepareEnvelopeInCache(EnvelopeCaching cache, String envelopeId, InputStream in, ReaderTokenizer tokenizer)
        throws IOException, TokenizerException {
        tokenizer.setInput(in);
        tokenizer.next();
    }
}
