// Stand-in for the engine's policy manager (Context "org.ixretia.wasp.policy.PolicyManager").
package org.ixretia.wasp.policy;

import org.ixretia.wasp.addressing.EndpointReference;

public interface IPolicyManager {
    Object getEffectivePolicy(EndpointReference endpoint);
}
