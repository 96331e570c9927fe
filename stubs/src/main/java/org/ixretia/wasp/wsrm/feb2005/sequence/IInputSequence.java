// Stand-in for the WS-RM (2005/02) engine's input sequence (messages this side receives).
package org.ixretia.wasp.wsrm.feb2005.sequence;

public interface IInputSequence extends IOneWaySequence {
}
