/*
 * Transform registered under the exclusive XML canonicalization URI. It replaces the input with
 * the exclusive canonical form of the input's tokenizer, built by TokenizerResolver with null as
 * the second argument. Any failure becomes a SignatureException that keeps the message and cause.
 */
package com.garnetor.xml.security;

import org.garnetor.xml.TokenizerResolver;
import org.garnetor.xml.security.ReferencedData;
import org.garnetor.xml.security.SignatureException;
import org.garnetor.xml.security.Transform;

/**
 * a c14n excluded transform.
 *
 * @audience public
 * @exclude_diagram
 */
public class C14nExcTransform extends Transform {
  public C14nExcTransform() {
    super("http://www.w3.org/2001/10/xml-exc-c14n#");
  }


  public ReferencedData transform(ReferencedData input) throws SignatureException {
    try {
      return new ReferencedData(TokenizerResolver.toC14nExcCanonicalForm(input.getTokenizer(), null));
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
