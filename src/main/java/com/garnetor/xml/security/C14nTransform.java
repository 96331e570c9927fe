/*
 * Transform registered under the canonical XML 1.0 URI. It rebuilds the input as the canonical
 * form of its tokenizer through TokenizerResolver.toCanonicalForm, called with true. Failures of
 * any kind are rethrown as SignatureException, with the original message and cause kept.
 */
package com.garnetor.xml.security;

import org.garnetor.xml.TokenizerResolver;
import org.garnetor.xml.security.ReferencedData;
import org.garnetor.xml.security.SignatureException;
import org.garnetor.xml.security.Transform;

/**
 * a c14n transform.
 *
 * @audience public
 * @exclude_diagram
 */
public class C14nTransform extends Transform {
  public C14nTransform() {
    super("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
  }


  public ReferencedData transform(ReferencedData input) throws SignatureException {
    try {
      return new ReferencedData(TokenizerResolver.toCanonicalForm(input.getTokenizer(), true));
    }
    catch (Exception e) {
      throw new SignatureException(
          "Error canonicalization. " +
          ((e.getMessage() != null) ? e.getMessage() : ""),
          e
      );
    }
  }
}
