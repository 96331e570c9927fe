package org.ixretia.wasp.admin.security;

/**
 * The protected store (users, keys, certificates) of a server, as the management console reads it.
 */
public interface PStoreService {
    /** The ids of the users of the server's user store. */
    String[] getUserIds();
}
