package org.ixretia.security.policy;

import java.security.Principal;
import java.util.Iterator;

/** The principals that the policy has entries for; getPrincipal is next() as a Principal. */
public interface PrincipalEntries extends Iterator {
    Principal getPrincipal();
}
