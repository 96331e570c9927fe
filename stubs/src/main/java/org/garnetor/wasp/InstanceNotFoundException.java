// Stand-in for the runtime's error of a context instance (such as the call context) that is not there.
package org.garnetor.wasp;

public class InstanceNotFoundException extends RuntimeException {
    public InstanceNotFoundException(String message) {
        super(message);
    }
}
