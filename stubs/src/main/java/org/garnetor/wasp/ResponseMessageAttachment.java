// Stand-in for the engine's older attachment type that travels only with the response of a call.
package org.garnetor.wasp;

public class ResponseMessageAttachment extends MessageAttachment {
}
