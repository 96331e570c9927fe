package com.ixretia.wasp.admin.security.serialization;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.security.Principal;
import java.util.ArrayList;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.ixretia.security.policy.PrincipalEntries;

public class XMLPrincipalEntriesSerializer implements XMLSerializer {

  /**
   * Try to serialize object using serializer.
   *
   * @param handler         data handler used to write data
   * @param serialized      serialized object
   * @param ctx             serialization context to be used
   * @param chain           serialization chain
   * @exception MessageCreatingException
   *            when serialization failed
   */
  public void serialize(TokenWriter handler, Object serialized, SerializationContext ctx, SerializationChain chain) throws MessageCreatingException {
    try {
      PrincipalEntries principalEntries = (PrincipalEntries) serialized;

      ArrayList arrayList = new ArrayList();
      // Draining consumes the entries; the object passed in is exhausted afterwards.
      while (principalEntries.hasNext()) {
        Principal princ = (Principal) principalEntries.next();
        arrayList.add(princ);
      }

      // The zero-length argument gives a Principal[] rather than an Object[], which
      // SerializationHelper needs to pick the array type.
      Principal[] entryArray = (Principal[])arrayList.toArray(new Principal[0]);

      // write start of the principal entries element
      Member member = ((Member) ctx.getCurrentSchemaConstruct());
      // The element name comes from the current schema member, not from the object.
      handler.enter(member.getName().getNamespaceURI(), member.getName().getLocalPart());

      // write xsi:type attribute
      SerializationHelper.writeXsiType(handler, schemaType);

      // serialize the contained array
      SchemaContext.State state = ctx.enterCurrentMember();
      // Moves the schema context into the single array member before serializing it.
      member = ((Member) ctx.nextSchemaConstruct());
      SerializationHelper.serialize(handler, entryArray, ctx);
      ctx.leave(state);

      // write end of the principal entries element
      handler.leave();
    } catch (MessageCreatingException e) {
      // Rethrown as is, so it is not wrapped a second time below.
      throw e;
    } catch (Exception e) {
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
  }

  /**
   * Initialize the object
   *
   * @param configuration configuration of the serializer
   */
  public void init(Configurable configuration) {
  }

  /**
   * Returns the name of the mechanism of this serializer.
   *
   * @return the name of the mechanism
   */
  public String getMechanismType() {
    // Same mechanism type as XMLPrincipalEntriesDeserializer, so the two pair up.
    return "ixretia:xmlser/1.0";
  }

  private static QName schemaType = new QName("http://garnetor.com/security", "PrincipalEntries");
}
