/*
 * Holds one XML attribute and writes it as name="value" for its owning Element, plain or wrapped
 * in HTML spans when the shared Format has colour on. It also records its visible width in the
 * Format so the element can decide where to wrap lines.
 */
package com.ixretia.web.invocation.dom;

public class Attribute extends NamedNode {
  String value;

  public Attribute(String prefix, String name, String value) {
    super();
    this.prefix = prefix;
    this.name = name;
    this.value = value;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  StringBuffer serialize(Format format) {
    // The prefix is dropped when it matches the owning element's prefix, which Element.serialize
    // stores in format.prefix just before writing its attributes.
    String fullName = prefix != null && prefix.equals( format.prefix ) ? name : getFullName();
    String value = this.value == null ? "null" : this.value;
    // do not forget the = and the quotes
    format.attributeLength = fullName.length() + value.length() + 3;
    // The width is measured before escaping, so id="a<b" counts 2 + 3 + 3 = 8 even though the
    // escaped text is longer.
    value = escapeValue( value );
    StringBuffer out = format.doColor ?
                       new StringBuffer()
                       .append("<span class='attribute'>")
                       .append(fullName)
                       .append("</span>=<span class='value'>\"")
                       .append(value)
                       .append("\"</span>")
                       :
                       new StringBuffer()
                       .append(fullName)
                       .append("=\"")
                       .append(value)
                       .append("\"")
                       ;
    return out;
  }

  private static String escapeValue( String source ) {
    StringBuffer out = new StringBuffer( source.length() );
    for( int i = 0; i < source.length(); i++ ) {
      char ch = source.charAt( i );
      switch( ch ) {
        case '<': out.append( "&lt;" ); break;
        case '>': out.append( "&gt;" ); break;
        case '&': out.append( "&amp;" ); break;
        case '"': out.append( "&quot;" ); break;
        case '\'': out.append( "&apos;" ); break;
        default: out.append( ch );
      }
    }
    return out.toString();
  }
}
