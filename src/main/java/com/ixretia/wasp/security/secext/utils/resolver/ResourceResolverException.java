/*
 * Signals a failed resource resolution and records the attribute holding the URI that was being
 * resolved and the base URI it was resolved against. The four constructors differ only in which
 * superclass constructor receives the message id, its arguments and the causing exception; each
 * then stores the same two values, which the setters can replace later.
 */
package com.ixretia.wasp.security.secext.utils.resolver;

import org.apache.xml.security.exceptions.XMLSecurityException;

import org.w3c.dom.Attr;

/**
 * A ResourceResolverException is thrown if something goes wrong during
 * <CODE>resolve()</CODE> 
 *
 */
public class ResourceResolverException extends XMLSecurityException {

   /**
    * The attribute and base URI are stored as given, so either may be null.
    */
   public ResourceResolverException(String msgID, Attr uri, String BaseURI) {
      super(msgID);
      this._uri = uri;
      this._BaseURI = BaseURI;
   }

   public ResourceResolverException(String msgID, Object exArgs[], 
              Attr uri, String BaseURI) {
      super(msgID, exArgs);
      this._uri = uri;
      this._BaseURI = BaseURI;
   }

   public ResourceResolverException(String msgID, 
              Exception originalException, 
              Attr uri, String BaseURI) {
      super(msgID, originalException);
      this._uri = uri;
      this._BaseURI = BaseURI;
   }

   public ResourceResolverException(String msgID, Object exArgs[],
              Exception originalException,
              Attr uri, String BaseURI) {
      super(msgID, exArgs, originalException);
      this._uri = uri;
      this._BaseURI = BaseURI;
   }
   
   /** URI we tried to resolve */
   Attr _uri = null;
   
   /** Base URI to use */
   String _BaseURI;

   /**
    * Overwrites the attribute recorded at construction, letting a caller that knows the failing
    * attribute better attach it before rethrowing.
    */
   public void setURI(Attr uri) {
      this._uri =  uri;
   }

   public Attr getURI() {
      return this._uri;
   }

   public void setBaseURI(String BaseURI) {
      this._BaseURI =  BaseURI;
   }

   public String getBaseURI() {
      return this._BaseURI;
   }

}
