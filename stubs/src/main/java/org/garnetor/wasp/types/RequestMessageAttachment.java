// Stand-in for the runtime's attachment that travels only with the request of a call.
package org.garnetor.wasp.types;

public class RequestMessageAttachment extends MessageAttachment {
}
