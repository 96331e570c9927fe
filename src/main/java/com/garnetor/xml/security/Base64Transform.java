package com.garnetor.xml.security;

import org.garnetor.util.Base64;
import org.garnetor.xml.security.ReferencedData;
import org.garnetor.xml.security.SignatureException;
import org.garnetor.xml.security.Transform;

/**
 * Transform base64.
 *
 * @audience public
 * @exclude_diagram
 */

public class Base64Transform extends Transform {

  public Base64Transform() {
    super("http://www.w3.org/2000/09/xmldsig#base64");
  }


  /**
   * Base64-decodes the input bytes. Any exception becomes a SignatureException that keeps the
   * cause.
   */
  public ReferencedData transform(ReferencedData input) throws SignatureException {
    try {
      return new ReferencedData(Base64.decode(input.getBytes()));
    }
    catch (Exception e) {
      throw new SignatureException(
          "Error transforming Base64. " +
          ((e.getMessage() != null) ? e.getMessage() : ""),
          e
      );
    }
  }
}
