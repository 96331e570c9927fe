// Stand-in for the WS-RM (2005/02) engine's output sequence (messages this side sends).
package org.ixretia.wasp.wsrm.feb2005.sequence;

public interface IOutputSequence extends IOneWaySequence {
}
