// Stand-in for the security core's SPKM mechanism: what SpkmSupport.spkmParseToken reads from a token's header.
package com.garnetor.security.spkm;

import org.ietf.jgss.GSSContext;

public class SpkmParseTokenResult {
    /** An index of SpkmSupport.tokenTypes. */
    public int tokenType;

    /** The established accepting context the token belongs to, or null. */
    public GSSContext context;
}
