/*
 * Holds the serialization settings and the changing state that Element, Attribute and Text pass to
 * each other while a document is written: current indentation, colour mode, whether text or a
 * declaration was just written, and the last attribute's width. setIndentation must run before
 * serializing, as it alone sets currentIndentation, and unindent needs indentation set.
 */
package com.ixretia.web.invocation.dom;

import java.util.HashSet;
import java.util.Set;

public class Format {
  private String indentation;
  // derived
  String currentIndentation;
  boolean thereWasText = false;
  boolean omitXmlDeclaration = false;
  Set highlightRoots = new HashSet();
  boolean doColor = false;
  boolean thereWasDeclaration;
  int lineLength;
  
  public Format setLineLength( int lineLength )
  {
    this.lineLength = lineLength;
    return this;
  }

  void indent() {
    currentIndentation = currentIndentation + indentation;
  }
  
  void unindent() {
    // Removes one level from the front; this relies on currentIndentation being built only from
    // repeats of indentation, with indent and unindent called in pairs.
    currentIndentation = currentIndentation.substring( indentation.length() );
  }
  
  public Element addHighlighRoot( Element root ) {
    highlightRoots.add( root );
    return root;
  }
  
  public boolean isHighlighRoot( Element root ) {
    return highlightRoots.contains( root );
  }
  
  public Format setIndentation( String indentation ) {
    this.indentation = indentation;
    currentIndentation = "";
    return this;
  }
  
  public Format setOmitXmlDeclaration( boolean omitXmlDeclaration ) {
    this.omitXmlDeclaration = omitXmlDeclaration;
    return this;
  }
  
  String attributeIndentation = "";
  int attributeLength = 0;
  public String prefix;
  
  int setAttributeIndentation( StringBuffer out )
  {
    int index = out.toString().lastIndexOf( "\n" );
    // Width after the last newline: for "\n    " this is 5 - 0 - 1 = 4; with no newline it is the
    // whole buffer.
    int indentationLength = index < 0 ? out.length() : out.length() - index - 1;
    if( indentationLength != attributeIndentation.length() )
    {
      StringBuffer buffer = new StringBuffer( indentationLength );
      for( int i = 0; i < indentationLength; i++ )
        buffer.append(' ');
      attributeIndentation = buffer.toString();
    }
    // return position for attributes
    return indentationLength;
  }
}
