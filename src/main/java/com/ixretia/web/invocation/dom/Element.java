/*
 * Builds and serializes an in-memory XML tree. Each element keeps its children in a two-level
 * list: the outer position is an order (0 for attributes, 1 for other nodes added with add) and
 * the inner one an index. Nodes can thus be placed by path keys such as "p:name#1:2/q#1:0", which
 * Cypher parses and getDescendant and setDescendant resolve segment by segment. Trees can also be
 * copied from a W3C DOM node with addDomNode. serialize writes attributes and then child nodes,
 * passing indentation, colour and text state down through the shared Format.
 */
package com.ixretia.web.invocation.dom;

import com.ixretia.web.invocation.utils.FractedList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ixretia.logging.Category;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Class that represents an xml element.
 */
public class Element extends NamedNode
{
  private static final Category cat = Category.getCategory( Element.class.getName() );

  /**
   * Outer list indexed by order; each slot holds a FractedList of nodes indexed by position, or
   * null while nothing has been stored at that order.
   */
  private FractedList children = new FractedList();

  /**
   * Attributes go to order 0 and other nodes to order 1, and serialize reads only these two
   * orders.
   */
  public static final int ATTRIBUTE_LINE = 0;
  public static final int ELEMENT_LINE = 1;

  public Element( String prefix, String name )
  {
    this.prefix = prefix;
    this.name = name;
  }

  public Element()
  {
  }

  /**
   * Returns the namespace prefix of this object.
   */
  public String getPrefix()
  {
    return prefix;
  }

  /**
   * Returns the [local name] of this object.
   */
  public String getName()
  {
    return name;
  }

  /**************************************** child lookup */

  /**
   * Returns a child with given order and index.
   */
  public Node getChild( int order, int index )
  {
    // A null slot means nothing was ever stored at that order.
    FractedList list = ( FractedList )children.get( order );
    if( list == null )
      return null;
    return ( Node )list.get( index );
  }

  /**
   * Returns a child with a given key. The key is formatted as [prefix:]name#order:index .
   */
  public Node getChild( String key )
  {
    // Only order and index select the child; prefix and name are parsed but not compared, so
    // "a#1:0" and "b#1:0" find the same node.
    Cypher element = Cypher.parseElement( key );
    return getChild( element.order, element.index );
  }

  /**
   * Adds a child at the specified position, trowsing away old information.
   */
  public void setChild( Node node, int order, int index )
  {
    // Creates the inner list the first time an order is used, then overwrites whatever was at the
    // index.
    FractedList list = ( FractedList )children.get( order );
    if( list == null )
    {
      list = new FractedList();
      children.set( order, list );
    }
    list.set( index, node );
  }

  /**************************************** multiple lookup */

  /**
   * Returns a descendant with a key as: [prefix1:]name1[#order1:index1]/[prefix2:]name2[#order2:inde2] and so on ...
   *
   */
  public Node getDescendant( String key )
  {
    // For "a#1:0/b#1:2" the segment "a#1:0" selects child 1:0 of this element and "b#1:2" remains;
    // the loop stops when no "/" is left.
    Element root = this;
    int i;
    while( ( i = key.indexOf( Cypher.ELEMENT_DELIMITER ) ) >= 0 )
    {
      String childKey = key.substring( 0, i );
      key = key.substring( i + 1 );
      try
      {
        // Intermediate segments must lead to elements; an attribute or text there makes the cast
        // fail, which is logged and answered with null.
        root = ( Element )root.getChild( childKey );
      }
      catch( ClassCastException e )
      {
        cat.error( "Internal error, expected element!", e );
        return null;
      }
      if( root == null )
        return null;
    }

    return root.getChild( key );
  }

  /**
   * Adds a descendant with the key as: [prefix1:]name1[#order1:index1]/[prefix2:]name2[#order2:inde2] and so on ...
   */
  public Element setDescendant( String key )
  {
    // Missing elements along the path are created, and the last one only when its slot is empty,
    // so repeated calls with the same key return the same element.
    Element root  = _setDescendants( key );
    key = key.substring( key.lastIndexOf( Cypher.ELEMENT_DELIMITER ) + 1 );
    Cypher element = Cypher.parseElement( key );
    Element child = ( Element )root.getChild( element.order, element.index );
    if( child == null )
    {
      child = new Element( element.prefix, element.name );
      root.setChild( child, element.order, element.index );
    }
    return child;
  }

  /**
   * Returns the element that will hold the key's last segment, creating an Element with the
   * segment's prefix and name at each empty position on the way; with no "/" it returns this. An
   * existing child is reused without checking its name.
   */
  private Element _setDescendants( String key )
  {
    Element root = this;
    int i;
    while( ( i = key.indexOf( Cypher.ELEMENT_DELIMITER ) ) >= 0 )
    {
      Cypher element = Cypher.parseElement( key.substring( 0, i ) );
      key = key.substring( i + 1 );
      Element child;
      try
      {
        child = ( Element )root.getChild( element.order, element.index );
      }
      catch( ClassCastException e )
      {
        cat.error( "Internal error, expected element!", e );
        return null;
      }

      if( child == null )
      {
        child = new Element( element.prefix, element.name );
        root.setChild( child, element.order, element.index );
      }
      root = child;
    }
    return root;
  }

  public Attribute setDescendantAttribute( String key, String value )
  {
    // Same path handling as setDescendant, but the last segment becomes an Attribute with the
    // given value, replacing any node at that position.
    Element root = _setDescendants( key );
    key = key.substring( key.lastIndexOf( Cypher.ELEMENT_DELIMITER ) + 1 );
    Cypher element = Cypher.parseElement( key );
    // A non-zero index is only logged; the attribute is still stored at the parsed position.
    if( element.index != ATTRIBUTE_LINE )
      cat.error( "Internal error, index should always have the value of the Element.ATTRIBUTE_LINE field!!\nThis has:"
                 + element.index );
    Attribute attribute = new Attribute( element.prefix, element.name, value );
    root.setChild( attribute, element.order, element.index );
    return attribute;
  }

  /**
   * Class for parse and generate a hierarchierical element key.
   */
  public static class Cypher
  {
    static final String ELEMENT_DELIMITER = "/";
    private static final String PREFIX_DELIMITER = ":";
    private static final String ORDER_DELIMITER = "#";
    private static final String INDEX_DELIMITER = ":";
    String prefix;
    String name;
    int order;
    int index;

    private Cypher( String prefix, String name, int order, int index )
    {
      this.prefix = prefix;
      this.name = name;
      this.order = order;
      this.index = index;
    }

    /**
     * Appends one segment to beginning: code("", "", "item", 1, 2) gives ":item#1:2". The prefix
     * colon is always written, and parseElement reads an empty text before it as prefix "".
     */
    public static String code( final String beginning, final String prefix, final String localName, int order, int index )
    {
      return beginning
             + ( beginning.length() == 0 ? "" : ELEMENT_DELIMITER )
             + prefix
             + PREFIX_DELIMITER
             + localName
             + ORDER_DELIMITER
             + order
             + INDEX_DELIMITER
             + index;
    }

    /**
     * Splits at the first "#" before looking for the prefix colon, so in "p:name#1:2" the colon
     * between order and index is never taken for the prefix. Missing parts default to order 0,
     * index 0 and prefix ""; non-numeric order or index text makes Integer.parseInt throw
     * NumberFormatException.
     */
    private static Cypher parseElement( String key )
    {
      String prefixName;
      String orderIndex;
      int order;
      int index;
      int iHash = key.indexOf( ORDER_DELIMITER );
      if( iHash < 0 )
      {
        prefixName = key;
        orderIndex = null;
        order = 0;
        index = 0;
      }
      else
      {
        prefixName = key.substring( 0, iHash );
        orderIndex = key.substring( iHash + 1 );
        int iColon = orderIndex.indexOf( INDEX_DELIMITER );
        // After "#": "2" gives order 2 index 0, ":3" gives order 0 index 3, "1:4" gives order 1
        // index 4.
        switch( iColon )
        {
          case -1:
            order = Integer.parseInt( orderIndex );
            index = 0;
            break;
          case 0:
            order = 0;
            index = Integer.parseInt( orderIndex.substring( 1 ) );
            break;
          default:
            order = Integer.parseInt( orderIndex.substring( 0, iColon ) );
            index = Integer.parseInt( orderIndex.substring( iColon + 1 ) );
            break;
        }
      }
      String prefix;
      String name;
      iHash = prefixName.indexOf( PREFIX_DELIMITER );
      if( iHash < 0 )
      {
        prefix = "";
        name = prefixName;
      }
      else
      {
        prefix = prefixName.substring( 0, iHash );
        name = prefixName.substring( iHash + 1 );
      }

      return new Cypher( prefix, name, order, index );
    }
  }

  /**
   * Visits every non-null node by order, then by index, skipping orders whose list is null. It
   * reads one node ahead, so hasNext only tests the prefetched node and next returns it while
   * fetching the following one.
   */
  private class FractedListIterator
          implements Iterator
  {
    private int order = 0;
    private int index = 0;
    private Object next = null;

    private Object findNext()
    {
      while( order < children.size() )
      {
        FractedList list = ( FractedList )children.get( order );
        if( list != null )
        {
          while( index < list.size() )
          {
            // index moves past the node before it is checked, so the next search resumes right
            // after the node returned.
            Object object = list.get( index++ );
            if( object != null )
              return object;
          }
        }
        order++;
        index = 0;
      }
      return null;
    }

    private FractedListIterator()
    {
      next = findNext();
    }

    public boolean hasNext()
    {
      return next != null;
    }

    public Object next()
    {
      Object oldNext = next;
      next = findNext();
      return oldNext;
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Iterates over all non-null children of this element, attributes first.
   */
  public Iterator children()
  {
    return new FractedListIterator();
  }

  /********************************** Only for constracting DOM manually */

  /**
   * Adds a DOM Node into the XML tree.
   */
  public Element addDomNode( org.w3c.dom.Node node )
  {
    return _addDomNode( node, new HashMap() );
  }

  /**
   * Returns the prefix part of the qualified name.
   */
  private static String getPrefix( String fullName )
  {
    // index > 0 ignores a colon at position 0: for ":x" the prefix is "" and getName returns ":x"
    // unchanged.
    int index = fullName.indexOf( ':' );
    if( index > 0 )
    {
      return fullName.substring( 0, index );
    }
    return "";
  }

  /**
   * Returns the local name part of the qualified name.
   */
  private static String getName( String fullName )
  {
    int index = fullName.indexOf( ':' );
    if( index > 0 )
    {
      return fullName.substring( index + 1 );
    }
    return fullName;
  }

  /**
   * Copies node under this element by type: an element becomes a child Element with its attributes
   * and child nodes copied recursively, an attribute becomes an Attribute, non-blank text becomes
   * trimmed Text, and a document is replaced by its document element. nameSpaces maps the prefixes
   * ancestors already declared to their URIs. Each node created is marked valid, and this element
   * is returned.
   */
  private Element _addDomNode( org.w3c.dom.Node node, Map nameSpaces )
  {
    if( node instanceof org.w3c.dom.Element )
    {
      org.w3c.dom.Element element = ( org.w3c.dom.Element )node;
      String prefix;
      String name = element.getLocalName();
      if( name == null )
      {
        // no local name, split the qualified tag name instead
        String fullName = element.getTagName();
        prefix = getPrefix( fullName );
        name = getName( fullName );
      }
      else
      {
        prefix = element.getPrefix();
      }
      Element childElement = new Element( prefix, name );
      // The new element is appended before its content is copied, so attributes and children below
      // land in it rather than in this element.
      this.add( childElement.setValid( true ) );

      // Iterate over attributes
      NamedNodeMap attrList = element.getAttributes();
      if( attrList != null )
      {
        for( int i = 0; i < attrList.getLength(); ++i )
        {
          Attr child = ( Attr )attrList.item( i );
          prefix = child.getPrefix();
          // An xmlns:p declaration is copied only when no ancestor mapped p to the same URI, so a
          // repeated xmlns:a="u" on a child is dropped.
          if( prefix != null && prefix.equals( "xmlns" ) )
          {
            // There is a namespace
            name = child.getLocalName();
            // Check if namespace is not inherited
            String uriNs = ( String )nameSpaces.get( name );
            if( uriNs == null || !uriNs.equals( child.getValue() ) )
            {
              // Namespace is new, add it
              childElement._addDomNode( child, null );
              // but keep as a map because we need all the namespaces above
              nameSpaces.put( name, child.getValue() );
            }
          }
          else
          {
            // The Attr branch never reads the map, so null is enough here.
            childElement._addDomNode( child, null );
          }
        }
      }

      // Iterate over children
      NodeList list = element.getChildNodes();
      for( int i = 0; i < list.getLength(); ++i )
      {
        org.w3c.dom.Node child = list.item( i );
        // each child gets its own copy of the inherited namespaces
        Map childNameSpaces = new HashMap();
        // Copying keeps declarations met inside one child's subtree out of its siblings' maps.
        childNameSpaces.putAll( nameSpaces );
        childElement._addDomNode( child, childNameSpaces );
      }

    }
    else if( node instanceof Attr )
    {
      Attr attribute = ( Attr )node;

      // localName may be null, fall back to the full name
      String localName = attribute.getLocalName();
      String name;
      if( localName != null )
      {
        name = localName;
      }
      else
      {
        name = attribute.getName();
      }

      add( new Attribute( attribute.getPrefix(), name, attribute.getValue() ).setValid( true ) );
    }
    else if( node instanceof org.w3c.dom.Text )
    {
      org.w3c.dom.Text text = ( org.w3c.dom.Text )node;
      // Whitespace-only text, such as indentation between tags, is dropped.
      String data = text.getData().trim();
      if( data.length() > 0 )
        add( new Text( data ).setValid( true ) );
    }
    else if( node instanceof org.w3c.dom.Document )
    {
      org.w3c.dom.Document document = ( org.w3c.dom.Document )node;
      _addDomNode( document.getDocumentElement(), nameSpaces );
    }
    else
    {
      cat.error( "Unknown node when adding a DOM node\n!!" + node );
    }

    return this;
  }

  /************************************ Construction methods only */

  /**
   * Creates an element without a prefix.
   *
   * @param name
   */
  public Element( String name )
  {
    this.prefix = "";
    this.name = name;
  }

  public Element add( Node node )
  {
    // Each node is appended after those already at its order, which is the layout serialize reads.
    int order = ( node instanceof Attribute ) ? ATTRIBUTE_LINE : ELEMENT_LINE;
    FractedList list = ( FractedList )children.get( order );
    if( list == null )
    {
      list = new FractedList();
      children.set( order, list );
    }
    list.add( node );
    return this;
  }

  public Element addAttribute( String name, String value )
  {
    add( new Attribute( "", name, value ) );
    return this;
  }

  private List getAttributes()
  {
    return ( List )children.get( ATTRIBUTE_LINE );
  }

  private List getChildren()
  {
    return ( List )children.get( ELEMENT_LINE );
  }

  /**
   * Serializes this element with its attributes and children.
   */
  StringBuffer serialize( Format format )
  {
    String fullName = getFullName();
    // No newline or indentation right after text, so mixed content such as a<b/>c stays on one
    // line.
    StringBuffer out = new StringBuffer(
            format.thereWasText ? "" : "\n" + format.currentIndentation
            );
    // possible tag declaration
    if( format.thereWasDeclaration )
    {
      // A declaration written just before puts this element on a fresh line; the flag is cleared
      // so only one element gets it.
      out.append( "\n" ).append( format.currentIndentation );
      format.thereWasDeclaration = false;
    }
    // this has to be done here bacause of intendation
    if( format.doColor )
      format.setAttributeIndentation( out );
    if( format.doColor )
    {
      out
      .append( "&lt;<span class='element'>" )
      .append( fullName )
      .append( "</span>" );
    }
    else
    {
      out.append( "<" ).append( fullName );
    }
    format.thereWasText = false;

    // attributes
    List attributes = getAttributes();
    if( attributes != null )
    {
      // Set by every element with attributes just before writing them, so each attribute sees its
      // own element's prefix.
      format.prefix = prefix;
      if( format.doColor )
      {
        // Counts only visible characters, since spans print nothing: for "item" at indentation 2
        // this is 2 + 1 + 4 = 7.
        int indentationLen = format.attributeIndentation.length() + fullName.length() + 1;
        for( Iterator iterator = attributes.iterator(); iterator.hasNext(); )
        {
          Attribute attribute = ( Attribute )iterator.next();
          // serialize attribute
          StringBuffer attributeSer = attribute.serialize( format );
          // With lineLength 40, id="12" has width 7 and 7 + 7 = 14 fits, so the count becomes 15
          // with the space. With lineLength left at 0 every attribute wraps.
          if( indentationLen + format.attributeLength > format.lineLength )
          {
            out.append( "\n" ).append( format.attributeIndentation ).append( attributeSer );
            indentationLen = format.attributeIndentation.length() + format.attributeLength;
          }
          else
          {
            out.append( " " ).append( attributeSer );
            // length plus one space
            indentationLen += format.attributeLength + 1;
          }

        }
      }
      else
      {
        // Iterate over attributes
        for( Iterator iterator = attributes.iterator(); iterator.hasNext();
        )
        {
          Attribute attribute = ( Attribute )iterator.next();
          out.append( " " ).append( attribute.serialize( format ) );
        }
      }
    }

    // children
    List children = getChildren();
    if( children != null && children.size() > 0 )
    {
      // indentEndTag marks an element child and thereIsText a text child that is not a
      // declaration; together they decide where the end tag goes.
      boolean indentEndTag = false;
      boolean thereIsText = false;
      out
      .append( format.doColor ? "&gt;" : ">" );
      // change only here
      String oldIndentation = format.currentIndentation;
      // Inside a highlight root colour is switched on and indentation restarts at zero; the old
      // indentation is kept to restore later.
      if( format.isHighlighRoot( this ) )
      {
        format.doColor = true;
        format.currentIndentation = "";
      }
      for( Iterator iterator = children.iterator(); iterator.hasNext();
      )
      {
        Node child = ( Node )iterator.next();
        if( child instanceof Element )
          indentEndTag = true;
        if( child instanceof Text )
        {
          if( ( ( Text )child ).isXmlDeclaration() )
          {
            // Declaration text only sets the flag that starts the next element on a new line; it
            // does not count as text for the end tag.
            format.thereWasDeclaration = true;
          }
          else
            thereIsText = true;
        }
        // unindent removes exactly the level added for this child.
        format.indent();
        out.append( child.serialize( format ) );
        format.unindent();
      }
      // change back
      if( format.isHighlighRoot( this ) )
      {
        // Colour is switched off here, so the highlight root's own end tag is written plain.
        format.doColor = false;
        format.currentIndentation = oldIndentation;
      }
      // The end tag gets its own line only for element-only content; after any text it follows
      // directly.
      if( indentEndTag && !thereIsText )
        out.append( "\n" ).append( format.currentIndentation );
      if( format.doColor )
        out
        .append( "&lt;/<span class='element'>" )
        .append( fullName )
        .append( "</span>&gt;" );
      else
        out.append( "</" ).append( fullName ).append( ">" );
    }
    else
      out
      .append( format.doColor ? "/&gt;" : "/>" );
    // Cleared so text inside this element does not keep the next sibling off a new line.
    format.thereWasText = false;
    return out;
  }

  /**
   * This class removes all children of this class.
   */
  public Element clear()
  {
    // Removes attributes and child nodes alike, since both live in the same outer list.
    children.clear();
    return this;
  }
}
