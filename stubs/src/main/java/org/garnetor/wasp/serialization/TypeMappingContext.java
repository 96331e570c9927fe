// Stand-in for the engine's type mapping settings of a service.
package org.garnetor.wasp.serialization;

public interface TypeMappingContext {
    /** The MIME type that values of the class travel as when attachments, or null. */
    String getAttachmentMimeType(String className);
}
