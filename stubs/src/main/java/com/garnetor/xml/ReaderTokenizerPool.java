// Stand-in for the server core's pool of stream tokenizers: a released tokenizer is handed out again, given a new
// input by setInput.
package com.garnetor.xml;

import com.garnetor.util.Pool;

public class ReaderTokenizerPool {
    private static final Pool pool = new Pool();

    public static ReaderTokenizer getReaderTokenizer() {
        ReaderTokenizer tokenizer = (ReaderTokenizer) pool.get();
        return tokenizer != null ? tokenizer : new ReaderTokenizer();
    }

    public static void releaseReaderTokenizer(ReaderTokenizer tokenizer) {
        pool.release(tokenizer);
    }
}
