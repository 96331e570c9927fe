// Stand-in for the serialization framework: the attachments a serialization context registered, each with the way
// it travels (AttachmentType).
package org.garnetor.wasp.serialization;

import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.wasp.wsdl.AttachmentType;

public interface ReferenceSerializationContext {

    /** An attachment written with a message, and how. */
    class AttachmentWithType {
        private final MessageAttachment messageAttachment;
        private final AttachmentType attachmentType;

        public AttachmentWithType(MessageAttachment messageAttachment, AttachmentType attachmentType) {
            this.messageAttachment = messageAttachment;
            this.attachmentType = attachmentType;
        }

        public MessageAttachment getMessageAttachment() {
            return messageAttachment;
        }

        public AttachmentType getAttachmentType() {
            return attachmentType;
        }
    }
}
