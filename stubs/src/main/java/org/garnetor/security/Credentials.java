// Stand-in for the security core's credentials of an identity, acquired from a security provider.
package org.garnetor.security;

public interface Credentials {
    String getProviderName();
}
