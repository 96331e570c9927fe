/*
 * Writes a java.security PermissionCollection as one XML element with the PermissionCollection
 * type from the security namespace. serialize copies the collection's permissions into an array
 * and opens the element named by the current schema member. It then writes the xsi type and enters
 * that member's content. The class name, the permission array and the read-only flag go to
 * SerializationHelper in that order before the context state is restored and the element closed.
 * grabReferences and init do nothing.
 */
package com.ixretia.wasp.admin.security.serialization;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageCreatingException;

public class XMLPermissionCollectionSerializer implements XMLSerializer {

  /**
   * Written as the element's xsi type by serialize; the element name itself comes from the current
   * schema member.
   */
  private static QName schemaType
      = new QName("http://garnetor.com/security", "PermissionCollection");

  public void serialize(TokenWriter dataWriter, Object data,
                              SerializationContext context, SerializationChain next)
        throws MessageCreatingException {

    try {

      // Any other data type fails here with ClassCastException, which the RuntimeException branch
      // rethrows unchanged.
      PermissionCollection permissionCollection = (PermissionCollection) data;
      ArrayList arrayList = new ArrayList();

      // fill list with permissions in collection
      for (Enumeration elements = permissionCollection.elements();
                       elements.hasMoreElements();) {
        Permission perm = (Permission) elements.nextElement();
        arrayList.add(perm);
      }
      // An empty collection gives a zero-length array, which is still written as the elements
      // value.
      Permission [] elementArray = (Permission[]) arrayList.toArray(new Permission[0]);


      //  call other serializers
      String className  = permissionCollection.getClass().getName();
      boolean readOnly = permissionCollection.isReadOnly();

      SchemaContext.SchemaConstruct currentSchemaConstruct =
                                context.getCurrentSchemaConstruct();

      Member member = (Member) currentSchemaConstruct;
      dataWriter.enter(member.getName().getNamespaceURI(),
                       member.getName().getLocalPart());

      SerializationHelper.writeXsiType(dataWriter, schemaType);

      // Moves the context into the member's children so the following helper calls write
      // successive child values; the returned state is what leave needs to undo this.
      SchemaContext.State state = context.enterCurrentMember();

      // serialize class name
      member = (Member) context.nextSchemaConstruct();
      // The values are written as class name, elements, then read-only flag; reordering these
      // calls would pair each value with a different schema child.
      SerializationHelper.serialize(dataWriter, className, context);

      // serialize individual elements
      SerializationHelper.serialize(dataWriter, elementArray, context);

      // serialize readonly attribute
      SerializationHelper.serialize(dataWriter,
                          readOnly ? Boolean.TRUE : Boolean.FALSE, context);

      // Must run before dataWriter.leave so the context is back at the parent member when the
      // element is closed.
      context.leave(state);

      dataWriter.leave();

    } catch (MessageCreatingException e) {
      throw e;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      // Only checked exceptions other than MessageCreatingException are wrapped; runtime failures
      // pass through as they are.
      throw new MessageCreatingException(e);
    }
  }

  public void grabReferences(Object data,
                              SerializationContext context, SerializationChain next)
        throws MessageCreatingException {}

  public void init(Configurable conf) {}

  /**
   * Same mechanism string as the permission and principal serializers.
   */
  public String getMechanismType() {
    return "ixretia:xmlser/1.0";
  }

}
