// Stand-in for the server core's XML token: the name and attributes of the element a tokenizer stands on.
package org.garnetor.xml;

public interface Token {

    String getNamespace();

    String getLocalName();

    String getAttributeValue(String namespace, String localName);

    int getAttributeCount();

    Attribute getAttribute(int index);
}
