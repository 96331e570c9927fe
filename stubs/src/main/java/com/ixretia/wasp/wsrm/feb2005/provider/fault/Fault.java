// Stand-in for the WS-RM (2005/02) engine's sequence fault: the wire id of the faulted sequence and whether it is
// a sequence that the fault's receiver sends (output).
package com.ixretia.wasp.wsrm.feb2005.provider.fault;

public class Fault {
    private final String wireId;
    private final boolean output;

    public Fault(String wireId, boolean output) {
        this.wireId = wireId;
        this.output = output;
    }

    public String getWireId() {
        return wireId;
    }

    public boolean isOutput() {
        return output;
    }
}
