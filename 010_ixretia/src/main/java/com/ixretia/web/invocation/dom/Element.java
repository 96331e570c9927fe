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
 * Just a simple element.
 *
 */
public 
class Element extends NamedNode {

    private static final Category logger = Category.getCategory(Element.class.getName());

    /** children of the element are groupped into lines indexed by int */
    private FractedList children = new FractedList();


    // STATIC FIELDS
    /** series with index to the 0 element form the Element's attributes */
    public final static int ATTRIBUTE_LINE = 0;
    /** series with index to the 0 element form the Element's chidren elements */
    public final static int ELEMENT_LINE = 1;

    // CONSTRUCTORS
    /** constructor with prefix and name, no attributes nor set children */
    public
    Element(String prefix, String name) {
        this.prefix = prefix;
        this.name = name;
    }


    /*****************************************************
    // Below are a set of methods for building element over
    // mapped code pointing some element in DOM tree. It is
    // a simple path like stored in the maps below
    /*****************************************************/


    /** constructor, no parameters, to be filled by initialized by conde */
    public Element() { }
    
    /** getter of element's prefix */
    public
    String getPrefix() {
        return prefix;
    };
    
    /** getter of element's name */
    public String getName() {
        return name;
    };

    /** returns child node on the position that delimited by order and index */
    public Node getChild(int order, int index) {
        // The outer list is indexed by order (0 for attributes, 1 for other children) and the
        // inner one by position. A missing line gives null.
        FractedList list = (FractedList) children.get(order);
        if (list == null)
            return null;
        else
            return (Node) list.get(index);        
    }

    /** returns child node on the position coded as the parameter */
    public Node getChild(String code) {
        Cypher cypher = Cypher.parseElement(code);
        return getChild(cypher.order, cypher.index);
    }

    /** sets child node on the position that delimited by order and index */
    public void setChild(Node node, int order, int index) {

        FractedList list = (FractedList) children.get(order);
        if (list == null) {
            list = new FractedList();
            children.set(order, list);
        }

        list.set(index, node);
    }

    /** returns a node specified by the code, which means that:
      * 1) there may be several path pieces against which nodes are detected
      * 2) series and indices to the series identifies the node in the actual level
      **/
    public Node getDescendant(String code) {

        Element actual = this;
        int index;

        while ((index = code.indexOf(Cypher.ELEMENT_DELIMITER)) >= 0) {

            try {
                // Each segment before the last must resolve to an Element, otherwise the lookup
                // ends with null.
                actual = (Element) actual.getChild(code.substring(0, index));
            } catch (ClassCastException ce) {
                logger.error("Internal error, expected element!", ce);
                return null;
            }

            // Nothing is created here, so a missing intermediate element means the path does not
            // exist.
            if (actual == null)
                return null;

            code = code.substring(index + 1);
        }

        return actual.getChild(code);
    }


    /** sets prolonged descendant in the Path DOM tree, intermediate levels
    * (ancestors) are allocated if needed
    **/
    public Element setDescendant(String code) {

        Element actual = _setDescendants(code);

        // With no "/", lastIndexOf gives -1 and the whole code is the last segment. For
        // "a#1:0/b#1:2" it is "b#1:2".
        code = code.substring(code.lastIndexOf(Cypher.ELEMENT_DELIMITER) + 1);

        Cypher cypher = Cypher.parseElement(code);
        Element descendant = (Element) actual.getChild(cypher.order, cypher.index );

        // An existing child at that position is reused even if its name differs.
        if (descendant == null) {
            descendant = new Element( cypher.prefix, cypher.name );
            actual.setChild(descendant, cypher.order, cypher.index);
        }

        return descendant;
    }


    /**
    * Finds the last element's ancestor if exists, if not allocates him
    */
    private Element _setDescendants(String code) {

        Element actual = this;
        int index;

        while ((index = code.indexOf(Cypher.ELEMENT_DELIMITER)) >= 0) {

            Cypher cypher = Cypher.parseElement( code.substring(0, index));

            Element item = null;

            // A node other than an Element on the path stops the walk, and null is returned.
            try {
                item = (Element) actual.getChild(cypher.order, cypher.index);
            } catch (ClassCastException ce) {
                logger.error("Internal error, expected element!", ce);
                return null;
            }

            // A missing intermediate slot gets a new Element named from the segment. An existing
            // node there is reused whatever its name.
            if (item == null) {
                item = new Element( cypher.prefix, cypher.name );
                actual.setChild(item, cypher.order, cypher.index);
            }

            code = code.substring(index + 1);
            actual = item;
        }

        return actual;
    }

    /** sets prolonged descendant in the Path DOM tree, intermediate levels
    * (ancestors) are allocated if needed
    **/
    public Attribute setDescendantAttribute(String code, String value) {

        Element actual = _setDescendants(code);

        code = code.substring(code.lastIndexOf(Cypher.ELEMENT_DELIMITER) + 1);

        Cypher cypher = Cypher.parseElement(code);

        if (cypher.index != ATTRIBUTE_LINE)
            logger.error(new StringBuffer().append("Internal error, index should always ")
                .append("have the value of the Element.ATTRIBUTE_LINE field!!\nThis has:")
                .append(cypher.index)
            .toString());

        // Unlike setDescendant, the attribute at that position is always replaced.
        Attribute attribute = new Attribute( cypher.prefix, cypher.name, value );
        actual.setChild(attribute, cypher.order, cypher.index);

        return attribute;
    }

    /*************************************************
    * finds all children in the particular element
    */
    public Iterator children() {
        return new FractedListIterator();
    }

    /*****************************************************
     * Adds the DOM node (with its subtree) under this
     * element and returns this element
     ******************************************************/
    public Element addDomNode(org.w3c.dom.Node node) {
        return _addDomNode(node, new HashMap());
    }


    private static String getPrefix(String name) {

        int index = name.indexOf( ':' );
        // Requiring index > 0 means a leading ":" is not a separator. "a:b" gives prefix "a" and
        // name "b", while ":b" gives prefix "" and name ":b".
        if( index > 0 )
            return name.substring( 0, index );

        return "";
    }

    private static String getName(String name) {

        int index = name.indexOf( ':' );
        if( index > 0 )
            return name.substring( index+1 );

        return name;
    }

    /** does the same as the public one, got a name space map
     * allows to compare inherited name spaces
     **/
    private Element _addDomNode(org.w3c.dom.Node node, Map nameSpaces) {

        if (node instanceof org.w3c.dom.Element) {

            org.w3c.dom.Element nodeElement = (org.w3c.dom.Element) node;
            String name = nodeElement.getLocalName();
            String prefix;

            // Without namespace awareness the local name is null, so the prefix is split off the
            // tag name here.
            if ( name == null ) {
                name = nodeElement.getTagName();
                prefix = getPrefix(name);
                name = getName(name);
            } else {
                prefix = nodeElement.getPrefix();
            }

            /**
            * add a new element to the tree, having attributes and children
            */
            Element element = new Element(prefix, name);
            // The new element becomes a child of this element. The method returns this element,
            // not the new one.
            this.add( element.setValid(true) );

            // add childrens, just clones of element of this type
            NamedNodeMap attrList = (NamedNodeMap) nodeElement.getAttributes();
            for (int i = 0, len = attrList.getLength(); i < len; i++) {
                
                
                Attr child = (Attr) attrList.item(i);
                prefix = child.getPrefix();
                
                // Only declarations with the xmlns prefix are checked against the inherited map.
                // Every other attribute, including one with no prefix, is always copied.
                if (prefix != null && prefix.equals("xmlns")) {
                    
                    name = child.getLocalName();
                    /**
                    * this is the name space. We add it only if there is not
                    * the same name space defined as in the top of us or we
                    * redefine the one.
                    **/
                    String uriNs = (String) nameSpaces.get(name);
                    // A declaration is skipped only when an ancestor already bound the same name
                    // to the same URI. Binding it to a different URI keeps it and records it for
                    // the descendants.
                    if (uriNs == null || ! uriNs.equals(child.getValue())) {
                        
                        // The Attr branch never reads the map, so null is passed.
                        element._addDomNode(child, null);
                        nameSpaces.put(name, child.getValue());
                    }
                }
                else
                    element._addDomNode(child, null);
            }

            NodeList list = nodeElement.getChildNodes();
            for (int i = 0, len = list.getLength(); i < len; i++) {
                                                                                
                org.w3c.dom.Node child = list.item(i);
                
                // Each child gets its own copy, so declarations recorded inside one subtree do not
                // reach its siblings.
                Map childNameSpaces = new HashMap();
                childNameSpaces.putAll(nameSpaces);
                
                element._addDomNode(child, childNameSpaces);
            }

        } else if (node instanceof Attr) {

            Attr nodeAttribute = (Attr) node;

            String name = nodeAttribute.getLocalName();
            if ( name == null ) {
                name = nodeAttribute.getName();
            }

            Attribute attribute = new Attribute(nodeAttribute.getPrefix(),
                name, nodeAttribute.getValue());

            this.add(attribute.setValid(true));

        } else if (node instanceof org.w3c.dom.Text) {

            // trim removes indentation and empty lines between the markup
            String text = ((org.w3c.dom.Text) node).getData().trim();
            // Text that is only whitespace is dropped entirely.
            if (text.length() > 0) {
                this.add(
                        new Text(text).setValid(true)
                );
            }

        } else if (node instanceof org.w3c.dom.Document) {

            // A Document contributes only its document element, and the namespace map is passed on
            // unchanged.
            this._addDomNode(((org.w3c.dom.Document)node).getDocumentElement(), nameSpaces);

            
        } else {
            // Other node types, such as comments and processing instructions, are logged and
            // ignored, and this element is still returned.
            logger.error(new StringBuffer().append("Unknown node when adding a DOM node\n!!")
                .append(node)
            .toString());
        }

        return this;
    }

    public Element(String name) {
        prefix = ""; // default
        this.name = name;
    }


    /** adds a node to the children */
    public Element add(Node node) {

        // Attributes always go to line 0 and every other node to line 1, appended after the
        // existing ones.
        int oder = (node instanceof Attribute) ? ATTRIBUTE_LINE : ELEMENT_LINE;
        // get or create children at given index
        FractedList list = (FractedList) children.get(oder);
        if (list == null) {
            list = new FractedList();
            children.set(oder, list);
        }
        // add to the line
        list.add(node);
        return this;
    } 

    /** quick way of adding attribute */
    public Element addAttribute(String name, String value) {
        add(new Attribute("", name, value));
        return this;
    }

    /** gets attributes */
    private List getAttributes() {
        return (List) children.get(ATTRIBUTE_LINE);
    }
    
    /** gets children */
    private List getChildren() {
        return (List) children.get(ELEMENT_LINE);
    }

    /** serializes, appends info to the string buffer */
    StringBuffer serialize(Format format) {

        String fullName = getFullName();

        // create string buffer
        // does not do colors, do the indentation and so
        StringBuffer sb = new StringBuffer(
            // whether we indent the tag, depends of if there was text before or not
            format.thereWasText ? "" : "\n" + format.currentIndentation
            );

        // After a declaration the tag also starts on a new line, and the flag is consumed.
        if (format.thereWasDeclaration) {
            sb.append("\n").append(format.currentIndentation);
            format.thereWasDeclaration = false;
        }

        if (format.doColor)
            format.setAttributeIndentation(sb);

        // start tag, name
        if (format.doColor)
            sb.append("&lt;<span class='element'>").append(fullName).append("</span>");
        else
            sb.append("<").append(fullName);

        format.thereWasText = false;

        // serialize attributes
        List attributes = getAttributes();

        if (attributes != null) {

            format.prefix = prefix;

            if (format.doColor) {

                // len tracks the current column, and the 1 counts the opening bracket. Example: an
                // attribute indentation of 4 plus "ns:item" gives 12. A 20-character attribute
                // with lineLength 30 makes 32 > 30, so it wraps and len becomes 24.
                int len = format.attributeIndentation.length() + fullName.length() + 1;
                // indent attributes
                for (Iterator iter = attributes.iterator(); iter.hasNext(); ) {

                    Attribute attribute = (Attribute) iter.next();

                    StringBuffer attrStr = attribute.serialize(format);

                    // format.attributeLength is read after attribute.serialize, so it has to
                    // describe the attribute just serialized.
                    if (len + format.attributeLength > format.lineLength) {

                        sb.append("\n").append(format.attributeIndentation).append(attrStr);
                        len = format.attributeIndentation.length() + format.attributeLength;
                    } else {
                        sb.append(" ").append(attrStr);
                        len += format.attributeLength + 1;
                    }
                }
            } else {
                for (Iterator iter = attributes.iterator(); iter.hasNext(); ) {

                    Attribute attribute = (Attribute) iter.next();
                    sb.append(" ").append(attribute.serialize(format));
                }
            } 
        }

        // children
        List children = getChildren();

        if (children != null && children.size() > 0) {

            // The end tag gets its own line only when there was an element child and no text
            // child, so mixed content stays inline.
            boolean indentEndTag   = false;
            boolean thereIsText = false;

            // end tag
            sb.append(format.doColor ? "&gt;" : ">");
            
            String oldIndentation = format.currentIndentation;
            // The highlighted subtree is rendered in colour from zero indentation. This element's
            // own start tag still used the outer settings, and its end tag uses the restored ones.
            if (format.isHighlighRoot(this)) {
            	// we actually highlighting this element, so fiddle with indenteation and such
            	format.doColor = true;
            	format.currentIndentation = "";
            }

            // serialize children
            for (Iterator iter = children.iterator(); iter.hasNext(); ) {

                Node child = (Node) iter.next();

                if (child instanceof Element) {
                    indentEndTag = true;
                }

                if (child instanceof Text) {

                    Text text = (Text) child;

                    if (text.isXmlDeclaration()) {
                        // An XML declaration child does not count as text. The flag makes the next
                        // element start on a fresh line.
                        format.thereWasDeclaration = true;
                    }
                    else
                        thereIsText = true;
                }

                format.indent();
                sb.append(child.serialize(format));
                format.unindent();
            }
            
            if (format.isHighlighRoot(this)) {
            	// we actually highlighting this element, so fiddle with indenteation and such
            	format.doColor = false;
            	format.currentIndentation = oldIndentation;
            	
            }

            // end tag
            if (indentEndTag && ! thereIsText)
                sb.append("\n").append(format.currentIndentation);

            if (format.doColor)
                sb.append("&lt;/<span class='element'>").append(fullName).append("</span>&gt;");
            else
                sb.append("</").append(fullName).append(">");

        } else {
            // An element with no children in line 1 is written as an empty tag, whatever
            // attributes it has.
            sb.append(format.doColor ? "/&gt;" : "/>") ;
        }

        // Reset so that whatever follows this end tag starts on a new indented line.
        format.thereWasText = false;
        return sb;
    }

    /** removes all children under this element */
    public Element clear() {
        // Removes both lines, attributes included.
        children.clear();
        return this;
    }



    private class FractedListIterator implements Iterator {

        private int order = 0;
        private int index = 0;
        private Object next = null;

        private Object findNext() {

            // Lines are walked in order, so attributes in line 0 come before the other children.
            // Null slots are skipped.
            while ( order < children.size() ) {

                FractedList list = (FractedList) children.get(order);

                if (list != null) {
                    while ( index < list.size() ) {

                        // Post-increment makes the next search resume after the item just
                        // returned.
                        Object object = list.get(index ++);
                        if (object != null) {
                            return object;
                        }
                    }
                }

                order ++;
                index = 0;
            }

            return null;
        }

        private FractedListIterator() {
            // Looking one item ahead lets hasNext just test for null, since null slots are never
            // returned.
            next = findNext();
        }

        public boolean hasNext() {
            return next != null;
        }

        public Object next() {

            Object out = next;
            next = findNext();
            return out;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    public
    static class Cypher {

        /** delimiter of elements in path */
        static final String ELEMENT_DELIMITER = "/";
        /** delimiter of prefix inside the element name */
        private static final String PREFIX_DELIMITER = ":";
        /** delimiter between name and its order */
        private static final String ORDER_DELIMITER = "#";
        /** delimiter between order and index */
        private static final String INDEX_DELIMITER = ":";

        String prefix;
        String name;
        int order;
        int index;


        private Cypher(String prefix, String name, int order, int index) {
            this.prefix = prefix;
            this.name = name;
            this.order = order;
            this.index = index;
        }
  
        /** appends a code representing the element to the given path */
        public static String code(String beginning, String prefix, String name, int order, int index) {
            // The prefix and ":" are always written, even for an empty prefix, and parseElement
            // reads a leading ":" back as an empty prefix. Example: code("", "", "a", 1, 2) is
            // ":a#1:2", and code("x:r#1:0", "ns", "b", 1, 3) is "x:r#1:0/ns:b#1:3".
            return beginning + (beginning.length() == 0 ? "" : Cypher.ELEMENT_DELIMITER)
                + prefix + Cypher.PREFIX_DELIMITER + name + Cypher.ORDER_DELIMITER
                + order + Cypher.INDEX_DELIMITER + index;
        }

	    private
	    static Cypher parseElement(String element) {

		    // Splits on "#" first because ":" is both the prefix and the index delimiter, so a
		    // prefix is only looked for before "#". Example: "ns:item#1:2" gives prefix "ns", name
		    // "item", order 1, index 2.
		    int index = element.indexOf(Cypher.ORDER_DELIMITER);

	        String type, numbers;
	        int order, childIdx;

		    // A segment without "#" addresses order 0, index 0, the first slot of the attribute
		    // line.
		    if (index < 0) {
		        // no order nor index given
		        type = element;
		        order = 0;
		        childIdx = 0;
		    } else {
                type = element.substring(0, index);
                numbers = element.substring(index + 1);

                index = numbers.indexOf(Cypher.INDEX_DELIMITER);

                // "#3" gives order 3, index 0, and "#:3" gives order 0, index 3. A non-numeric
                // part makes Integer.parseInt throw NumberFormatException.
                switch ( index ) {
                    case -1:    // order only
                        order = Integer.parseInt( numbers );
                        childIdx = 0;
                        break;
                    case 0:     // index only, this is attribute, has order == 0
                        order = 0;
                        childIdx = Integer.parseInt( numbers.substring(1));
                        break;
                    default:
                        order = Integer.parseInt( numbers.substring(0, index) );
                        childIdx = Integer.parseInt( numbers.substring(index + 1));
                }
            }

            String prefix;
            String name;

            // Only the first ":" splits, so "a:b:c" gives prefix "a" and name "b:c".
            index = type.indexOf(Cypher.PREFIX_DELIMITER);

            if (index < 0) {
                prefix = "";
                name = type;
            } else {
                prefix = type.substring(0, index);
                name = type.substring(index + 1);
           }

	        return new Cypher(prefix, name, order, childIdx);
        }
    }
}
