// Stand-in for the WS-RM engine's factory of its sequence registries (input and output one-way sequences).
package org.ixretia.wasp.wsrm.sequence;

import com.ixretia.wasp.wsrm.feb2005.sequence.OneWaySequenceRegistryImpl;

public class RegistryFactory {
    private static final RegistryFactory instance = new RegistryFactory();

    private final Object input = new OneWaySequenceRegistryImpl.Input();
    private final Object output = new OneWaySequenceRegistryImpl.Output();

    public static RegistryFactory getInstance() {
        return instance;
    }

    public Object getInputSequenceRegistry() {
        return input;
    }

    public Object getOutputSequenceRegistry() {
        return output;
    }
}
