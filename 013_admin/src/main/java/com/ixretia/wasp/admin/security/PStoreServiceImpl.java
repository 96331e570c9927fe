package com.ixretia.wasp.admin.security;

import org.garnetor.security.pstore.UserStore;
import org.ixretia.wasp.admin.security.PStoreService;

/**
 * The protected store service: the server's users (of its user store) for the management console.
 */
public class PStoreServiceImpl implements PStoreService {
    public String[] getUserIds() {
        return new UserStore().getUserIds();
    }
}
