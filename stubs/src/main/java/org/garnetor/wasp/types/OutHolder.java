// Stand-in for the runtime's holder of an out-only parameter value.
package org.garnetor.wasp.types;

public interface OutHolder extends Holder {
}
