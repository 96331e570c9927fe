/*
 * Holds a text node and writes it raw, escaped, or escaped inside an HTML span when colour is on.
 * Escaping goes code point by code point: surrogate pairs are joined, the five markup characters
 * become named entities, characters outside the accepted range become hex references, and
 * supplementary code points are split back into pairs.
 */
package com.ixretia.web.invocation.dom;

/**
 * Class that represents xml text node.
 */
public class Text extends Node {

  String value;

  public Text( String value ) {
    super();
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  boolean unEscaped = false;

  public boolean isUnEscaped() {
    return unEscaped;
  }

  public Text setUnEscaped( boolean unEscaped ) {
    this.unEscaped = unEscaped;
    return this;
  }

  boolean xmlDeclaration = false;

  public boolean isXmlDeclaration() {
    return xmlDeclaration;
  }

  public Text setXmlDeclaration( boolean xmlDeclaration ) {
    this.xmlDeclaration = xmlDeclaration;
    return this;
  }

  StringBuffer serialize( Format format ) {
    // A null value prints "null" and leaves thereWasText unchanged.
    if( value == null ) return new StringBuffer( "null" );
    // change intendation
    format.thereWasText = true;
    // Unescaped text is written as-is, even in colour mode.
    if( unEscaped )
      return new StringBuffer( value );
    if( format.doColor )
    {
      // In colour mode a declaration is preceded by the current indentation; ordinary text is not.
      if( xmlDeclaration )
        return new StringBuffer()
               .append( format.currentIndentation )
               .append( "<span class='declaration'>" )
               .append( printEscaped( value ) )
               .append( "</span>" );
      else
        return new StringBuffer()
               .append( "<span class='text'>" )
               .append( printEscaped( value ) )
               .append( "</span>" );
    }
    else
      return printEscaped( value );
  }

  /**
   * Escapes the given text, combining surrogate pairs into single code points.
   */
  private StringBuffer printEscaped( String source )
  {
    StringBuffer out = new StringBuffer();
    for( int i = 0; i < source.length(); i++ )
    {
      int ch = source.charAt( i );
      // High Surrogate
      if( ( ch & 0xfc00 ) == 0xd800 && i + 1 < source.length() )
      {
        int lowch = source.charAt( i + 1 );
        // Low Surrogate
        if( ( lowch & 0xfc00 ) == 0xdc00 )
        {
          // Surrogate --> 0x10000-0x10ffff
          ch = 0x10000 + ( ch - 0xd800 << 10 ) + lowch - 0xdc00;
          i++;
        }
      }
      out.append( printEscaped( ch ) );
    }
    return out;
  }

  private String printEscaped( int ch ) {
    String charRef = getEntityRef( ch );
    if( charRef != null )
    {
      charRef = new StringBuffer().append( '&' ).append( charRef ).append( ';' ).toString();
    }
    else
    {
      // XML 1.0 spec / 2.2 Characters
      if( ( ch >= 0x20 && ch < 0x10ffff && ch != '\u00f7' ) || ch == 10 || ch == 13 || ch == '\t' )
      {
        // 0x1F600 is split back into 0xD83D and 0xDE00, so joined pairs come out unchanged.
        if( ch < 0x10000 )
          charRef = String.valueOf( ( char )ch );
        else
          // add surrogate pair
          charRef =
          new StringBuffer().append( String.valueOf( ( char )( ( ( ch - 0x10000 ) >> 10 ) + 0xd800 ) ) )
          .append( String.valueOf( ( char )( ( ( ch - 0x10000 ) & 0x3ff ) + 0xdc00 ) ) )
          .toString();
      }
      else
      {
        // Control characters and the other values outside the range get hex references, e.g. 0x01
        // becomes "&#x1;".
        charRef = new StringBuffer()
                  .append( "&#x" )
                  .append( Integer.toHexString( ch ) )
                  .append( ';' )
                  .toString();
      }
    }
    return charRef;
  }

  private String getEntityRef( int ch )
  {
    // encode standard entities
    switch( ch )
    {
      case '<':
        return "lt";
      case '>':
        return "gt";
      case '&':
        return "amp";
      case '\'':
        return "apos";
      case '"':
        return "quot";
    }
    return null;
  }
}
