// Stand-in for the engine's tokenizer of content written on demand: at the first token the filler writes the content
// (of the SOAP body) into an XMLWriterReader, whose tokens are then read.
package org.ixretia.wasp.soap.util;

import java.io.IOException;

import javax.xml.soap.SOAPElement;

import org.garnetor.xml.ElementFinalizingTokenizerWrapper;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.XMLWriterReader;

public class LazyFillingTokenizer extends ElementFinalizingTokenizerWrapper {

    /** Writes the content. */
    public interface Filler {
        void fillTokenWriter(TokenWriter writer) throws IOException, TokenizerException;
    }

    private final Filler filler;

    /** The filler writes the content of the element. */
    public LazyFillingTokenizer(Filler filler, SOAPElement element) {
        super(null, null);
        this.filler = filler;
    }

    protected Tokenizer inner() throws TokenizerException, IOException {
        if (inner == null) {
            XMLWriterReader writer = new XMLWriterReader();
            filler.fillTokenWriter(writer);
            inner = writer;
        }
        return inner;
    }
}
