package com.ixretia.wasp.admin.security.serialization;

import com.garnetor.debug.Category;
import com.garnetor.wasp.serialization.SerializationHelper;

import java.lang.reflect.InvocationTargetException;
import java.security.Principal;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.ixretia.security.policy.PrincipalEntries;

/**
 * Reads a PrincipalEntries structure holding a single Principal array and rebuilds it as a
 * read-only, single-pass PrincipalEntries.
 */
public class PrincipalEntriesDeserializer implements Deserializer {

  private static final Category cat = Category.getCategory("com.ixretia.wasp.admin.security.serialization.PrincipalEntriesDeserializer");
  
  public String getMechanismType() {
    return Deserializer.MECHANISM_TYPE;
  }

  /**
   * Try to deserialize object.
   *
   * @param handler         data handler used to obtain data
   * @param expectedType    expected type
   * @param ctx             deserialization context to be used
   * @param chain           deserialization chain
   * @return the deserialized object
   * @exception org.garnetor.xmlrpc.MessageProcessingException
   *            when deserialization fails
   */
  public Object deserialize(EncodingTokenizer handler, Class expectedType, DeserializationContext ctx, DeserializationChain chain) throws MessageProcessingException {
    
    // The schema position is entered before reading and left in finally, so it is restored even
    // when deserialization fails.
    SchemaContext.State state = ctx.enterCurrentMember();
    try {
      // read structure start
      int nextToken = handler.nextToken();
      // The start and end tokens are read only to advance past them; their values are not checked.
      // The array class is resolved by name on first use and cached in a static. Concurrent first
      // calls may each resolve it, but they store the same Class.
      Principal[] entryArray = (Principal[])SerializationHelper.deserialize(handler, principalArrayClass == null ? (principalArrayClass = classForName("[Ljava.security.Principal;")) : principalArrayClass, ctx);
      
      // read structure end
      nextToken = handler.nextToken();

      // return deserialized value
      return createPermissionCollection(entryArray);
    } catch (Exception e) {
      // Every failure is logged and wrapped, so callers only ever see MessageProcessingException.
      cat.error("Error while deserializing PrincipalEntries:", e);
      throw new MessageProcessingException(e);
    } finally {
      ctx.leave(state);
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
    private Object createPermissionCollection(Principal[] array) throws NoSuchMethodException, InstantiationException, ClassNotFoundException, IllegalAccessException, InvocationTargetException {
    // next and getPrincipal share one cursor. Reading past the end throws
    // ArrayIndexOutOfBoundsException.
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
  
  static Class principalArrayClass;
  
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Turns a missing class into an unchecked Error, so classForName can be used inside an
      // expression.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
