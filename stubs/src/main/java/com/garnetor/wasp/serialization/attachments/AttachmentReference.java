// Stand-in for the serialization framework: a holder of an attachment read as a reference (href="cid:..."); the
// attachment it holds takes the content of the message's attachment once that is read.
package com.garnetor.wasp.serialization.attachments;

import org.garnetor.wasp.types.Holder;
import org.garnetor.wasp.types.MessageAttachment;

public class AttachmentReference implements Holder {
    private Object value = new MessageAttachment();

    public Class getValueClass() {
        return MessageAttachment.class;
    }

    public Object getObjectValue() {
        return value;
    }

    public void setObjectValue(Object value) {
        this.value = value;
    }
}
