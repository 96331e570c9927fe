package com.ixretia.wasp.admin.security.serialization;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.security.Principal;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.ixretia.security.policy.PrincipalEntries;

/**
 * XML counterpart: reads the element that XMLPrincipalEntriesSerializer writes and returns a
 * single-pass PrincipalEntries.
 */
public class XMLPrincipalEntriesDeserializer implements XMLDeserializer {

  /**
   * Try to deserialize object using deserializer.
   *
   * @param handler            data handler used to obtain data
   * @param currentToken       current XML token
   * @param expectedType       expected type
   * @param ctx                deserialization context to be used
   * @param chain              deserialization chain
   * @return the deserialized object
   * @exception MessageProcessingException
   *            when deserialization failed
   */
  public Object deserialize(Tokenizer handler, Token currentToken, Class expectedType, DeserializationContext ctx, DeserializationChain chain) throws MessageProcessingException {
    try {
      SchemaContext.State state = ctx.enterCurrentMember();

      // read structure start
      handler.next();
      // currentToken is reused as the buffer for every token read.
      handler.readToken(currentToken);

      // deserialize the principal array
      Principal[] entryArray = (Principal[])SerializationHelper.deserialize(handler, currentToken, principalArrayClass == null ? (principalArrayClass = classForName("[Ljava.security.Principal;")) : principalArrayClass, ctx);

      // read structure end
      handler.next();
      handler.readToken(currentToken);

      ctx.leave(state);

      // return deserialized value
      return createPermissionCollection(entryArray);
    } catch (MessageProcessingException e) {
      // Rethrown as is, so it is not wrapped a second time below.
      throw(e);
    } catch (Exception e) {
      throw new MessageProcessingException(e);
    }
  }

  /**
   * Initialize the object.
   *
   * @param configuration configuration of the serializer
   */
  public void init(Configurable configuration) {
  }

  // creates a PrincipalEntries instance over the given principal array
  private Object createPermissionCollection(Principal[] array) {
    // One cursor serves both next and getPrincipal, and remove is refused, so the entries can be
    // walked only once.
    return new PrincipalEntries() {
      int i = 0;

      public boolean hasNext() {
        return i < array.length;
      }

      public Object next() {
        return array[i++];
      }

      public void remove() {
        throw new java.lang.UnsupportedOperationException("This iterator does not support remove");
      }

      public Principal getPrincipal() {
        return array[i++];
      }
    };

  }

  /**
   * Returns the name of the mechanism of this serializer.
   *
   * @return the name of the mechanism
   */
  public String getMechanismType() {
    // Same mechanism type as XMLPrincipalEntriesSerializer, so the two pair up.
    return "ixretia:xmlser/1.0";
  }
  
  static Class principalArrayClass;
  
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
