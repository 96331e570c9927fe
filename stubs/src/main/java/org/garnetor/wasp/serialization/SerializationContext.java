// Stand-in for the engine's serialization framework: the context of writing one value, with the values written by
// reference (SOAP encoding; the plain document/literal engine writes none), the attachments registered while
// writing, and the handlers told when the message is written.
package org.garnetor.wasp.serialization;

import com.garnetor.wasp.serialization.MultirefHandler;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.wasp.wsdl.AttachmentType;
import org.garnetor.xml.schema.Type;

public class SerializationContext extends SchemaContext implements MultirefHandler, ReferenceSerializationContext {
    private final Map references = new IdentityHashMap();
    private final List attachments = new ArrayList();
    private final List postSerializationHandlers = new ArrayList();
    private boolean multirefsInline;
    private boolean serializingMultirefs;

    /** Records a value written by reference (SOAP encoding) with its schema type. */
    public void registerReference(Object value, Type type) {
        references.put(value, type);
    }

    public void clearMultirefs() {
        references.clear();
    }

    /** The values written by reference, numbered as written ("id1", ...). */
    public Iterator getReferencesIterator() {
        List holders = new ArrayList();
        for (Iterator i = references.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            holders.add(new MultirefHolder("id" + (holders.size() + 1), e.getKey(), (Type) e.getValue()));
        }
        return holders.iterator();
    }

    public boolean isMultirefsInline() {
        return multirefsInline;
    }

    public void setMultirefsInline(boolean inline) {
        multirefsInline = inline;
    }

    public void setSerializingMultirefs(boolean serializing) {
        serializingMultirefs = serializing;
    }

    public void registerAttachment(MessageAttachment attachment, AttachmentType type) {
        attachments.add(new AttachmentWithType(attachment, type));
    }

    /** The registered attachments (AttachmentWithType). */
    public List getAttachmentsWithType() {
        return attachments;
    }

    public Iterator getPostSerializationHandlers() {
        return postSerializationHandlers.iterator();
    }

    /** The name of the schema type of the Java class, or null. */
    public QName getSchemaType(String className) {
        Type type = getSchema() == null ? null : getSchema().getSchemaType(className);
        return type == null ? null : type.getName();
    }

    public Type getSchemaType(QName name) {
        return getSchema() == null ? null : getSchema().getType(name);
    }
}
