/*
 * Writes a java.security Principal as an XML element with the Principal type from the security
 * namespace. The element carries two child values, the principal's implementation class name and
 * its getName result. serialize opens the element named by the current schema member, writes the
 * xsi type and enters that member's children through the context. It emits both strings in that
 * order, then restores the context state and closes the element. Checked exceptions other than
 * MessageCreatingException are wrapped in one, and grabReferences and init are empty.
 */
package com.ixretia.wasp.admin.security.serialization;

import com.garnetor.debug.Category;
import com.garnetor.wasp.serialization.SerializationHelper;

import java.security.Principal;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageCreatingException;

public class XMLPrincipalSerializer implements XMLSerializer {

  private static final Category cat
      = Category.getCategory(XMLPrincipalSerializer.class.getName());

  private static QName schemaType
      = new QName("http://garnetor.com/security", "Principal");

  public void serialize(TokenWriter dataWriter, Object data,
                              SerializationContext context, SerializationChain next)
        throws MessageCreatingException {

    try {

      // Any other data type raises ClassCastException, rethrown unchanged by the RuntimeException
      // branch.
      Principal principal = (Principal) data;

      //  call other serializers
      String className  = principal.getClass().getName();
      String principalName = principal.getName();

      SchemaContext.SchemaConstruct currentSchemaConstruct =
                                context.getCurrentSchemaConstruct();

      Member member = (Member) currentSchemaConstruct;
      dataWriter.enter(member.getName().getNamespaceURI(),
                       member.getName().getLocalPart());

      SerializationHelper.writeXsiType(dataWriter, schemaType);
      // The returned state must be passed to leave after both children are written and before the
      // element itself is closed.
      SchemaContext.State state = context.enterCurrentMember();

      // serialize class name
      member = (Member) context.nextSchemaConstruct();
      // Class name must come before the principal name to line up with the member's child order.
      SerializationHelper.serialize(dataWriter, className, context);

      // serialize name
      SerializationHelper.serialize(dataWriter, principalName, context);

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
   * No references are gathered; the principal is written only in serialize.
   */
  public void grabReferences(Object data,
                              SerializationContext context, SerializationChain next)
        throws MessageCreatingException {}

  public void init(Configurable conf) {}

  public String getMechanismType() {
    return "ixretia:xmlser/1.0";
  }

}
