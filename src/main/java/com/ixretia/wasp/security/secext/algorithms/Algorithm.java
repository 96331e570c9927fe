/*
 * Base for XML security algorithm elements that keeps the algorithm identifier in the Algorithm
 * attribute of the wrapped DOM element. The document constructor creates the element and sets the
 * attribute. The element constructor wraps existing markup and leaves the attribute as it is.
 */
package com.ixretia.wasp.security.secext.algorithms;

import com.garnetor.debug.Category;
import org.apache.xml.security.exceptions.XMLSecurityException;
import com.ixretia.wasp.security.secext.utils.ElementProxy;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class Algorithm extends ElementProxy {
   /**
    * Logging category named after this class, with the Class object looked up once through
    * classForName.
    */
   static Category cat = Category.getCategory((Algorithm.algorithmClass == null ? Algorithm.algorithmClass = classForName("com.ixretia.wasp.security.secext.algorithms.Algorithm") : Algorithm.algorithmClass).getName());
   
   public Algorithm(Document doc, String algorithmURI) {
      super(doc);
      setAlgorithmURI(algorithmURI);
   }
   
   public Algorithm(Element element, String BaseURI) throws XMLSecurityException {
      super(element, BaseURI);
   }
   
   public String getAlgorithmURI() {
      // Reads the attribute with no namespace, matching how setAlgorithmURI writes it.
      return constructionElement.getAttributeNS(null, "Algorithm");
   }
   
   protected void setAlgorithmURI(String algorithmURI) {
      // A null URI leaves the attribute unset.
      if (algorithmURI != null) {
          constructionElement.setAttributeNS(null, "Algorithm", algorithmURI);
      }
   }

    static Class algorithmClass; 
    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, so the static initializer above needs
     * no checked handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
