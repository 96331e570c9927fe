// Stand-in for the engine's effective policy of an endpoint reference: the policy assertions in force, by name.
package org.ixretia.wasp.policy;

import java.util.LinkedHashMap;
import java.util.Map;

public class EffectivePolicy {
    private final Map assertions = new LinkedHashMap();

    /** The assertions of this policy, by name. */
    public Map getAssertions() {
        return assertions;
    }
}
