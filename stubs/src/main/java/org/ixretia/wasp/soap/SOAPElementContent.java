// Stand-in for the engine's SOAP element whose content is given as tokens (read when the message is written).
package org.ixretia.wasp.soap;

import org.garnetor.xml.Tokenizer;

public interface SOAPElementContent {
    void setContent(Tokenizer content);
}
