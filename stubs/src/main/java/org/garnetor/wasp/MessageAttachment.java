// Stand-in for the engine's older message attachment type (binary content of a SOAP message), kept by older
// service interfaces; it is an attachment of the current type.
package org.garnetor.wasp;

public class MessageAttachment extends org.garnetor.wasp.types.MessageAttachment {
}
