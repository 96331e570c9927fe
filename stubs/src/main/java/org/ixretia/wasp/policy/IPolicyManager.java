// Stand-in for the engine's policy manager (Context "org.ixretia.wasp.policy.PolicyManager").
package org.ixretia.wasp.policy;

import org.ixretia.wasp.addressing.EndpointReference;

public interface IPolicyManager {
    EffectivePolicy getEffectivePolicy(EndpointReference endpoint);

    /** The policy of the endpoint reference merged with one in force already (or null). */
    EffectivePolicy getEffectivePolicy(EndpointReference endpoint, EffectivePolicy current);
}
