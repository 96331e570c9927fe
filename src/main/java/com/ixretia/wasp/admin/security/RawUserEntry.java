package com.ixretia.wasp.admin.security;

/**
 * A user with its properties as the admin security service (4.0) passes it.
 */
public class RawUserEntry extends org.ixretia.wasp.admin.security.RawUserEntry {

    public RawUserEntry() {
    }

    public RawUserEntry(org.ixretia.wasp.admin.security.RawUserEntry entry) {
        super(entry.getUserId(), entry.getProperties());
    }
}
