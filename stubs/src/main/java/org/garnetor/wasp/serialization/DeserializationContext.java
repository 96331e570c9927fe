// Stand-in for the engine's serialization framework: the context of reading one value. Values read by reference
// (SOAP encoding's href, multi-references) are not in the plain document/literal engine's messages, so none are kept.
package org.garnetor.wasp.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.garnetor.xml.schema.Type;

public class DeserializationContext extends SchemaContext {
    private final List postDeserializationHandlers = new ArrayList();
    private ClassLoader classLoader;

    /** The class loader of the types read (the service's). */
    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public Iterator getPostDeserializationHandlers() {
        return postDeserializationHandlers.iterator();
    }

    /** The Java class of the value referred to by the id: none without references. */
    public Class getReferencedClass(String id) {
        return null;
    }

    public Type getReferencedSchemaType(String id) {
        return null;
    }

    /** The references to attachments (id to Holder): none without references. */
    public Iterator getRemoteReferences() {
        return Collections.emptyMap().entrySet().iterator();
    }

    /** Puts the values read by reference into their holders: none without references. */
    public void resolveLocalReferences() {
    }
}
