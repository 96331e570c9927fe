// Stand-in for the server core's settings of the SPKM session manager (<SessionManagerConfig name="main">): the
// seconds a context lives unused and between sweeps of the old ones, and the identity (key alias and password)
// that accepts contexts for endpoints without their own.
package com.garnetor.wasp.server.config;

public interface SessionManagerConfig {
    long getContextTTL();

    long getSweepInterval();

    String getDefaultIdentityName();

    String getDefaultIdentityPassword();
}
