/*
 * Writes a java.security Permission as an XML element with the Permission type from the security
 * namespace. serialize reads the permission's class name, name and actions string and opens the
 * element named by the current schema member. It writes the xsi type, enters that member and emits
 * the three strings through SerializationHelper in that order. It then restores the context and
 * closes the element. Exceptions other than MessageCreatingException and runtime exceptions are
 * wrapped in MessageCreatingException.
 */
package com.ixretia.wasp.admin.security.serialization;

import com.garnetor.debug.Category;
import com.garnetor.wasp.serialization.SerializationHelper;

import java.security.Permission;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageCreatingException;

public class XMLPermissionSerializer implements XMLSerializer {

  private static final Category cat
      = Category.getCategory(XMLPermissionSerializer.class.getName());

  private static QName schemaType
      = new QName("http://garnetor.com/security", "Permission");

  public void serialize(TokenWriter dataWriter, Object data,
                              SerializationContext context, SerializationChain next)
        throws MessageCreatingException {

    try {

      // A non-Permission argument raises ClassCastException here, which the RuntimeException
      // branch rethrows unchanged.
      Permission perm = (Permission) data;

      //  call other serializers
      String className  = perm.getClass().getName();
      String permName = perm.getName();
      String actions = perm.getActions();

      SchemaContext.SchemaConstruct currentSchemaConstruct =
                                context.getCurrentSchemaConstruct();

      Member member = (Member) currentSchemaConstruct;
      dataWriter.enter(member.getName().getNamespaceURI(),
                       member.getName().getLocalPart());

      SerializationHelper.writeXsiType(dataWriter, schemaType);


      // Entering the member makes the next three helper calls write its child elements in schema
      // order; the saved state is restored by leave.
      SchemaContext.State state = context.enterCurrentMember();

      // serialize class name
      member = (Member) context.nextSchemaConstruct();
      SerializationHelper.serialize(dataWriter, className, context);

      // serialize name
      SerializationHelper.serialize(dataWriter, permName, context);

      // serialize actions
      SerializationHelper.serialize(dataWriter, actions, context);

      // Restores the context before the writer closes the element, keeping both nestings in step.
      context.leave(state);

      dataWriter.leave();

    } catch (MessageCreatingException e) {
      throw e;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new MessageCreatingException(e);
    }
  }

  /**
   * No references are gathered; the permission is only written in serialize.
   */
  public void grabReferences(Object data,
                              SerializationContext context, SerializationChain next)
        throws MessageCreatingException {}

  public void init(Configurable conf) {}

  public String getMechanismType() {
    return "ixretia:xmlser/1.0";
  }

}
