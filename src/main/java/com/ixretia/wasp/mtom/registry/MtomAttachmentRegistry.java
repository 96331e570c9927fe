package com.ixretia.wasp.mtom.registry;

import org.garnetor.wasp.types.MtomMessageAttachment;

/**
 * The MTOM attachments of a message, by the href of the xop:Include that refers to them ("cid:...").
 */
public interface MtomAttachmentRegistry {

    MtomMessageAttachment getAttachment(String href);
}
