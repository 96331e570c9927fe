// Stand-in for the security core's GSS helper: the GSS manager of the SPKM mechanism (SpkmManager), one per
// security domain id.
package com.garnetor.security.util;

import com.garnetor.security.spkm.SpkmManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ietf.jgss.GSSManager;

public class GSSHelper {
    private static final Map<String, GSSManager> managers = new ConcurrentHashMap<>();

    public static GSSManager getManager1(String id) {
        return managers.computeIfAbsent(id, i -> new SpkmManager());
    }
}
