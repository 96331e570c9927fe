/*
 * Pairs a root Element with the Format used to write it, and produces the final XML string.
 */
package com.ixretia.web.invocation.dom;

/**
 * Class that represents a document.
 */
public class Document {
  Element root;
  Format format;

  public Document(Format format, Element root) {
    super();
    this.format = format;
    this.root = root;
  }

  public Element setRoot(Element root) {
    this.root = root;
    return root;
  }

  public Element getRoot() {
    return root;
  }

  public Format getFormat() {
    return format;
  }
  
  /**
   * Serialize this document in XML format.
   */
  public String serialize() {
    // The declaration has no trailing newline; the root element starts its own output with a
    // newline and the current indentation.
    StringBuffer out = new StringBuffer()
    .append( format.omitXmlDeclaration ? "" : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
    .append( root.serialize(format) );
    return out.toString();
  }
}
