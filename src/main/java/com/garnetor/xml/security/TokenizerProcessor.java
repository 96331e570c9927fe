package com.garnetor.xml.security;

import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.security.SignatureException;

/**
 *
 * TokenizerProcessor.
 */
public interface TokenizerProcessor {
      
      /**
       *  @param source Tokenizer.
       *  @return Return true if this element is processed.
       */
      public boolean constructElement(Tokenizer source) throws SignatureException;
}
