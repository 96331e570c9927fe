/*
 * Immutable-looking pair of a sequence wire id and its direction, used by Handler to choose input
 * or output stores.
 */
package com.ixretia.wasp.wsrm.lb;

class SequenceId {
    private String wireId;
    private boolean isOutput;
    
    public SequenceId(final String wireId, final boolean output) {
        this.wireId = wireId;
        this.isOutput = output;
    }
    
    public String getWireId() {
        return wireId;
    }
    
    public boolean isOutput() {
        return isOutput;
    }
    
    /**
     * Flips the direction in place and returns this same instance.
     */
    SequenceId reverse() {
        isOutput = !isOutput;
        return this;
    }
    
    public String toString() {
        return ((isOutput) ? "out" : "in") + "put sequence " + wireId;
    }
}
