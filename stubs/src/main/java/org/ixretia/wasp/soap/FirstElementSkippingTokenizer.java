// Stand-in for the engine's tokenizer that reads another tokenizer without its first element's tags: its START (and
// that element's attributes) unless keepStart, its END when skipEnd; the tokens inside it pass.
package org.ixretia.wasp.soap;

import java.io.IOException;

import org.garnetor.xml.ElementFinalizingTokenizerWrapper;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;

public class FirstElementSkippingTokenizer extends ElementFinalizingTokenizerWrapper {
    private final boolean keepStart;
    private final boolean skipEnd;
    private int depth;

    public FirstElementSkippingTokenizer(Tokenizer inner, boolean keepStart, boolean skipEnd) {
        super(inner, null);
        this.keepStart = keepStart;
        this.skipEnd = skipEnd;
    }

    public byte next() throws TokenizerException, IOException {
        byte state = super.next();
        if (state == START && depth++ == 0 && !keepStart) {
            while ((state = super.next()) == ATTRIBUTE) {
                // the first element's attributes go with its START
            }
            if (state == START) depth++;
        }
        if (state == END && --depth == 0 && skipEnd) state = super.next();
        return state;
    }
}
