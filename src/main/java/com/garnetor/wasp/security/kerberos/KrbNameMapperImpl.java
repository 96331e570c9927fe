/*
 * Maps Kerberos principal names to Wasp names by dropping the realm suffix when it equals the
 * default realm. The default realm is read once from KDCConfig when the class loads; if that
 * lookup fails or yields null, names pass through unchanged.
 */
package com.garnetor.wasp.security.kerberos;

import com.garnetor.debug.Category;

/**
 * This Class is used by {@link KrbNameMapper#getInstance()} as default 
 * implementation of the {@link KrbNameMapper} class.
 *
 */ 
public class KrbNameMapperImpl extends KrbNameMapper {
    private static final Category log = Category.getCategory("com.garnetor.wasp.security.kerberos.KrbNameMapperImpl");

    private static String DEFAULT_REALM = null;

    static {
        try {
            DEFAULT_REALM = KDCConfig.getInstance().getDefaultRealm();
        } catch(Exception e) {}
    }

    public String getWaspPrincipalName(String id) {
        if(DEFAULT_REALM == null) {
            return id;
        }
        int atId = id.lastIndexOf("@");
        if(atId == -1) {
            return id;
        }
        String realm = id.substring(atId + 1);
        if(DEFAULT_REALM.equalsIgnoreCase(realm)) {
            return id.substring(0, id.lastIndexOf("@"));
        }
        return id;
    }
}
