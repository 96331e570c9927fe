// Stand-in for the engine's older attachment type that travels only with the request of a call.
package org.garnetor.wasp;

public class RequestMessageAttachment extends MessageAttachment {
}
