package com.ixretia.wasp.admin.security.serialization;

import com.garnetor.debug.Category;
import com.garnetor.wasp.serialization.SerializationHelper;

import java.security.Principal;
import java.util.ArrayList;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.ixretia.security.policy.PrincipalEntries;

/**
 * Writes PrincipalEntries as a structure of type structType wrapping one Principal array, in the
 * form PrincipalEntriesDeserializer reads back.
 */
public class PrincipalEntriesSerializer implements Serializer {
  private static final Category cat = Category.getCategory("com.ixretia.wasp.admin.security.serialization.PrincipalEntriesSerializer");

  /**
   * Returns the name of the mechanism of this serializer.
   *
   * @return the name of the mechanism
   */
  public String getMechanismType() {
    return "ixretia:encser/1.0";
  }

  /**
   * Try to serialize object using serializer.
   *
   * @param handler         data handler used to write data
   * @param serialized      serialized object
   * @param structPos       position data structure
   * @param ctx             serialization context to be used
   * @param chain           serialization chain
   * @exception org.garnetor.xmlrpc.MessageCreatingException
   *            when serialization failed
   */
  public void serialize(EncodingTokenWriter handler, Object serialized, int[] structPos, SerializationContext ctx, SerializationChain chain) throws MessageCreatingException {
    try {
      PrincipalEntries pEntries = (PrincipalEntries) serialized;

      // retrieves the contained principals through the Iterator implementation:
      ArrayList arrayList = new ArrayList();
      // Draining consumes the entries; the object passed in is exhausted afterwards.
      while (pEntries.hasNext()) {
        Principal princ = (Principal) pEntries.next();
        arrayList.add(princ);
      }

      // The array is sized up front, so toArray fills it in place.
      Principal[] entryArray = new Principal[arrayList.size()];
      arrayList.toArray(entryArray);

      // write structure start
      Member m = ctx.getCurrentMember();
      handler.writeStructureStart(m.getName(), structType, structPos, null);

      // write the principal array to it
      SchemaContext.State state = ctx.enterCurrentMember();
      // Steps into the structure's single member before writing the array; leave then restores the
      // position for the caller.
      ctx.nextMember();
      SerializationHelper.serialize(handler, entryArray, null, ctx);
      ctx.leave(state);

      // write structure end
      handler.writeStructureEnd();
    } catch (Exception e) {
      // Logged and wrapped, so callers only see MessageCreatingException.
      cat.error("Error while serializing PrincipalEntries:", e);
      throw new MessageCreatingException(e);
    }
    
  }

  /**
   * Grab references to all distributed nodes under the current node.
   *
   * @param serialized      serialized object
   * @param ctx             serialization context
   * @param chain           serialization chain
   */
  public void grabReferences(Object serialized, SerializationContext ctx, SerializationChain chain) throws MessageCreatingException {
    Member m = ctx.getCurrentMember();
    // Registers the whole entries object under its member's type.
    ctx.registerReference(serialized, m.getType());
  }

  /**
   * Initialize the object
   *
   * @param configuration configuration of the serializer
   */
  public void init(Configurable configuration) {
  }

  private static QName structType = new QName("http://garnetor.com/security", "PrincipalEntries");

}
