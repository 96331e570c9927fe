// Stand-in for the server core's older versions of an endpoint: their ServiceConnectors, with a modification count.
package com.ixretia.wasp.webservice;

import com.garnetor.wasp.server.ServiceConnector;

import java.util.ArrayList;

public class VersionCollection extends ArrayList<ServiceConnector> {
    public int getModCount() { return modCount; }

    /** The connector of the given version, or null. */
    public ServiceConnector getSpecified(Version version) {
        for (ServiceConnector c : this) {
            String v = c.getServiceEndpoint().getVersion();
            if (v != null && version.equals(new Version(v))) return c;
        }
        return null;
    }
}
