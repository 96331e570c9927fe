// Stand-in for the server core's tokenizer factory (registered in Context under this class's name by Wasp.init):
// tokenizers of XML streams.
package org.garnetor.xml;

import com.garnetor.xml.ReaderTokenizer;

import java.io.InputStream;

public class TokenizerFactory {
    /** A tokenizer of the stream, before its document (next() gives the root element). */
    public Tokenizer getTokenizer(InputStream in) throws TokenizerException {
        return new ReaderTokenizer(in);
    }
}
