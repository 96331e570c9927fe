// Stand-in for the runtime's attachment that travels only with the response of a call.
package org.garnetor.wasp.types;

public class ResponseMessageAttachment extends MessageAttachment {
}
